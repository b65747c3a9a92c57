package tv.mitalin.iptv.data
