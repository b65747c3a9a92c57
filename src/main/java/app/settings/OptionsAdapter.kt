/*
 * Shows option labels as RecyclerView rows in the settings hub, translating each label at bind
 * time. The row at selectedIndex gets a visible check icon and the selected state. Rows are built
 * in code as a horizontal LinearLayout holding a weighted label and a fixed-size icon, with dp
 * sizes converted by screen density. Focus and clicks go to FocusChangeDispatcher and
 * ClickDispatcher instances built with the holder and this adapter.
 */
package app.settings

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.search.ClickDispatcher
import app.remote.FocusChangeDispatcher
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AppUiTranslator
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.util.DisplayHelper

class OptionsAdapter(val context: SettingsHubActivity, val options: List<String>, val selectedIndex: Int, val onClick: ((Int) -> Any?)?, val compact: Boolean, val onSelect: (Int) -> Any?) : RecyclerView.Adapter<ItemViewHolder>() {
  fun dpToPx(v: Int): Int {
    // Multiplies by density and truncates, so 16 dp gives 32 px at density 2.0 and 24 px at
    // density 1.5.
    return (v * context.getResources().getDisplayMetrics().density).toInt();
  }
  
  override fun getItemCount(): Int {
    return options.size;
  }
  
  override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
    // selectedIndex is fixed for the adapter, so at most one row shows the check, and an index
    // outside the list selects none.
    val selected = position == selectedIndex;
    val label = options.get(position);
    val displayedLabel = AppUiTranslator.translateText(context, label);
    val labelView = holder.label;
    labelView.setText(displayedLabel);
    // INVISIBLE rather than GONE keeps the icon's space, so labels stay aligned whether or not a
    // row is selected.
    holder.icon.setVisibility(if (selected) View.VISIBLE else View.INVISIBLE);
    holder.itemView.setSelected(selected);
    holder.itemView.setBackground(context.getDrawable(R.drawable.fph_settings_option));
    labelView.setTextColor(-1);
    // New listeners are set on every bind, so a recycled row acts for the holder it is bound to
    // now.
    holder.itemView.setOnFocusChangeListener(FocusChangeDispatcher(holder, 9, this));
    holder.itemView.setOnClickListener(ClickDispatcher(holder, 15, this));
  }
  
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
    val this__root = LinearLayout(context);
    this__root.setOrientation(LinearLayout.HORIZONTAL);
    this__root.setGravity(Gravity.CENTER_VERTICAL);
    // Rows only take focus on TV devices
    this__root.setFocusable(DisplayHelper.isTv(this__root.getContext()));
    this__root.setFocusableInTouchMode(DisplayHelper.isTv(this__root.getContext()));
    this__root.setPadding(dpToPx(16), 0, dpToPx(16), 0);
    // Row height is 42 dp in compact mode and 48 dp otherwise, which is 96 px at density 2.0.
    val dpToPx___heightDp = dpToPx(if (compact) 42 else 48);
    val this__root__layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx___heightDp);
    this__root__layoutParams.setMargins(dpToPx(12), dpToPx(2), dpToPx(12), dpToPx(2));
    this__root.setLayoutParams(this__root__layoutParams);
    val t = TextView(context);
    t.setTextSize(15.0F);
    t.setGravity(Gravity.CENTER_VERTICAL);
    t.setIncludeFontPadding(false);
    // A width of 0 with weight 1 lets the label fill the space left beside the icon.
    val t__lp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
    this__root.addView(t, t__lp);
    
    val iconContext = this__root.getContext();
    val iv__check = ImageView(iconContext);
    iv__check.setImageResource(R.drawable.app_launcher_check_light);
    // The decorative check is hidden from accessibility; selection is set on the row itself.
    iv__check.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    // The check is 24 dp square, using the icon context's density.
    val size = 24F;
    val context___w = (iconContext.getResources().getDisplayMetrics().density * size).toInt();
    val context___h = (size * iconContext.getResources().getDisplayMetrics().density).toInt();
    val iv__check__lp = LinearLayout.LayoutParams(context___w, context___h);
    iv__check__lp.setMarginStart((12 * iconContext.getResources().getDisplayMetrics().density).toInt());
    this__root.addView(iv__check, iv__check__lp);
    
    return ItemViewHolder(this__root, iv__check, t);
  }
}
