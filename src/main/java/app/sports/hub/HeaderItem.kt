package app.sports.hub

import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.data.sports.SportsTeamDetails

/** The head row of a team page: the team, and its details once they have loaded. */
data class HeaderItem(val team: SportsTeam, val details: SportsTeamDetails?) : LabeledItem("header:${team.id}")
