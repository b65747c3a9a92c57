/*
 * Coroutine body that redraws the device picker from a list of DiscoveredTvTarget entries. It
 * empties the container, then shows a centred searching message when the list is empty, or adds
 * one row per target with a status dot, name, status line and action label. Paired rows get a
 * long-click handler and one TargetClickListener constructor; unpaired rows get the other
 * constructor. Every pixel size passes through the dp converter.
 */
package app.remote;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import app.tracking.UiActionTask;
import app.util.TextAndPrefUtils;
import app.ui.LayoutFactory;
import java.util.Iterator;
import java.util.List;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class DeviceListRenderer extends SuspendLambda implements Function2<Object, Object, Object> {
   /**
    * Not final because create() assigns it after constructing the copy; it holds the list passed
    * to invoke().
    */
   public Object devices;
   public final LinearLayout container;
   public final AppCompatActivity context;
   public final DpToPxConverter dp;
   public final int defaultColor;
   public final DiscoveryManager state;
   public final Dialog dialog;
   public final UiActionTask model;

   public DeviceListRenderer(int defaultColor, UiActionTask model, DiscoveryManager state, DpToPxConverter dp, Continuation completion, Dialog dialog, LinearLayout container, AppCompatActivity context) {
      super(2, completion);
      this.container = container;
      this.context = context;
      this.dp = dp;
      this.defaultColor = defaultColor;
      this.state = state;
      this.dialog = dialog;
      this.model = model;
   }

   @Override
   public final Continuation create(Object devices, Continuation completion) {
      Dialog dialog = this.dialog;
      LinearLayout container = this.container;
      AppCompatActivity context = this.context;
      DpToPxConverter dp = this.dp;
      UiActionTask model = this.model;
      DiscoveryManager state = this.state;
      int defaultColor = this.defaultColor;
      // A fresh instance per call keeps each run's device list separate while sharing the same
      // views and handlers.
      DeviceListRenderer renderer = new DeviceListRenderer(defaultColor, model, state, dp, completion, dialog, container, context);
      renderer.devices = devices;
      return renderer;
   }

   @Override
   public final Object invoke(Object devices, Object completion) {
      return ((DeviceListRenderer) this.create((List) devices, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
      ResultKt.throwOnFailure(result);
      // devices comes back from the field set in create(); invoke() casts its argument to List, so
      // a non-list argument fails there.
      List devices = (List) this.devices;
      ViewGroup container = this.container;
      // Clearing first means each call replaces the previous rows instead of appending to them.
      container.removeAllViews();
      // An empty list shows only the searching placeholder and returns early, without building
      // rows.
      if (devices.isEmpty()) {
         TextView searching = new TextView(this.context);
         searching.setText("Searching Wi-Fi for Lumora TVs...");
         searching.setTextColor(Color.parseColor("#94A3B8"));
         // Text sizes scale with the user's font setting.
         searching.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0F);
         searching.setPadding(((Number) this.dp.invoke(8)).intValue(), ((Number) this.dp.invoke(20)).intValue(), ((Number) this.dp.invoke(8)).intValue(), ((Number) this.dp.invoke(20)).intValue());
         searching.setGravity(Gravity.CENTER);
         container.addView(searching);
         return Unit.INSTANCE;
      } else {
         Iterator iterator = devices.iterator();

         while (iterator.hasNext()) {
            DiscoveredTvTarget target = (DiscoveredTvTarget) iterator.next();
            LinearLayout row = LayoutFactory.createRow(this.context, 0, 16);
            row.setPadding(((Number) this.dp.invoke(12)).intValue(), ((Number) this.dp.invoke(11)).intValue(), ((Number) this.dp.invoke(12)).intValue(), ((Number) this.dp.invoke(11)).intValue());
            GradientDrawable rowBackground = new GradientDrawable();
            rowBackground.setCornerRadius((float) ((Number) this.dp.invoke(12)).intValue());
            // Eight-digit colour strings carry alpha first. The active target gets a tinted fill
            // and a stronger border; every other target gets the faint pair.
            rowBackground.setColor(Color.parseColor(target.isActiveTarget ? "#2438BDF8" : "#12FFFFFF"));
            rowBackground.setStroke(((Number) this.dp.invoke(1)).intValue(), Color.parseColor(target.isActiveTarget ? "#6638BDF8" : "#1FFFFFFF"));
            row.setBackground(rowBackground);
            // Each row fills the width and keeps a bottom margin of 8, converted through dp, above
            // the next row.
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.bottomMargin = ((Number) this.dp.invoke(8)).intValue();
            row.setLayoutParams(rowParams);
            View statusDot = new View(this.context);
            GradientDrawable dotBackground = LayoutFactory.createDot(1);
            // The dot is green for online targets and slate for offline ones.
            dotBackground.setColor(Color.parseColor(target.online ? "#22C55E" : "#64748B"));
            statusDot.setBackground(dotBackground);
            // The dot is a 9 by 9 view with an end margin of 10, all converted through dp;
            // createDot(1) supplies the background drawable, which is then recoloured.
            ViewGroup.MarginLayoutParams dotParams = new LinearLayout.LayoutParams(((Number) this.dp.invoke(9)).intValue(), ((Number) this.dp.invoke(9)).intValue());
            dotParams.setMarginEnd(((Number) this.dp.invoke(10)).intValue());
            row.addView(statusDot, dotParams);
            LinearLayout textColumn = new LinearLayout(this.context);
            textColumn.setOrientation(LinearLayout.VERTICAL);
            // Zero width with weight 1 lets the text column take the remaining row width, pushing
            // the action label to the end.
            textColumn.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
            TextView nameView = new TextView(this.context);
            nameView.setText(target.name);
            // -1 is opaque white as a packed ARGB int.
            nameView.setTextColor(-1);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
            nameView.setTypeface(Typeface.DEFAULT_BOLD);
            textColumn.addView(nameView);
            TextView statusView = new TextView(this.context);
            String host = target.host;
            String status;
            // The status prefix follows three cases: paired and online, paired only, or unpaired;
            // being online changes nothing for an unpaired target.
            if (target.paired && target.online) {
               status = TextAndPrefUtils.formatStatus("Paired • Online (", host, ")");
            } else if (target.paired) {
               status = TextAndPrefUtils.formatStatus("Paired • Offline / Standby (", host, ")");
            } else {
               status = TextAndPrefUtils.formatStatus("Tap to Pair (", host, ")");
            }

            statusView.setText(status);
            statusView.setTextColor(Color.parseColor("#94A3B8"));
            statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5F);
            textColumn.addView(statusView);
            row.addView(textColumn);
            String action;
            // The label follows the same split: a paired active target shows Open, a paired
            // inactive one shows Select, and any unpaired one shows Pair.
            if (target.paired && target.isActiveTarget) {
               action = "Open";
            } else if (target.paired) {
               action = "Select";
            } else {
               action = "Pair";
            }

            TextView actionView = new TextView(this.context);
            actionView.setText(action);
            // Paired labels are white on a slate fill; unpaired ones use dark text on the
            // defaultColor fill passed in by the caller.
            actionView.setTextColor(target.paired ? -1 : Color.parseColor("#0F172A"));
            actionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
            actionView.setTypeface(Typeface.DEFAULT_BOLD);
            actionView.setPadding(((Number) this.dp.invoke(12)).intValue(), ((Number) this.dp.invoke(6)).intValue(), ((Number) this.dp.invoke(12)).intValue(), ((Number) this.dp.invoke(6)).intValue());
            GradientDrawable actionBackground = new GradientDrawable();
            actionBackground.setCornerRadius((float) ((Number) this.dp.invoke(8)).intValue());
            actionBackground.setColor(target.paired ? Color.parseColor("#334155") : this.defaultColor);
            actionView.setBackground(actionBackground);
            row.addView(actionView);
            // Only paired rows get a long-click handler. The two TargetClickListener calls differ
            // in argument order, and that order picks which constructor runs.
            if (target.paired) {
               row.setOnLongClickListener(new LongClickHandler(this.context, target, this.state, 0));
               row.setOnClickListener(new TargetClickListener(this.state, target, this.dialog, this.model, this.context));
            } else {
               row.setOnClickListener(new TargetClickListener(target, this.context, this.state, this.dialog, this.model));
            }

            container.addView(row);
         }

         return Unit.INSTANCE;
      }
   }
}
