/*
 * Builds a test screen whose button list holds fixed ObveFen actions plus one button per
 * achievement of the current user, all sharing one click handler that dispatches on each button's
 * tag. layoutSubviews empties and refills that list and runs on create, on every user update and
 * after an achievement action is logged, so the buttons follow the user's achievements. The
 * autopresent checkbox drives shouldPresentAchievement, and AppConfig's custom group flag decides
 * which view group the library gets. Orientation can be fixed by an "orientation" extra in the
 * starting intent.
 */
package test.com.obvefen.app;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obvefen.api.AchievementData;
import com.obvefen.api.PortalButton;
import com.obvefen.api.User;
import com.obvefen.api.ext.ObveFen;
import com.obvefen.core.AchievementImpl;
import com.obvefen.core.Session;
import com.obvefen.core.UserImpl;

import java.util.List;
import java.util.Locale;

import test.com.obvefen.R;

public class AppActivity extends BaseActivity implements View.OnClickListener {
  /**
   * Each label doubles as the button's tag, which onClick compares case-insensitively.
   */
  private static final String INTRO_BTN = "Introduction";
  private static final String FAQ_BTN = "FAQ";
  private static final String PORTAL_BTN = "Portal";
  private static final String PORTAL_FRAGMENT_BTN = "Portal Fragment";
  private static final String PRESENT_INTERSTITIAL_BTN = "Present Interstitial";
  private static final String DEEP_LINK = "Link Deeply";
  private static final String DEEP_REWARDS_LINK = "Deeply Link to Rewards";
  private static final String LOG_ACTION_BTN = "Log 'Text Sent' Action";
  private static final String IAP_BTN = "Log $1 In-App Purchase";

  /**
   * Starts true but is reset from the autopresent checkbox on each layoutSubviews call.
   */
  private boolean isAutopresentMode = true;
  private ObveFen obveFen;
  private static int activityCounter;
  /**
   * The static counter is shared by all instances, so the first screen gets 1, the next 2, and so
   * on; the number appears in the title.
   */
  private final int activityId = ++activityCounter;
  private DialogAchievementActivity customAchievement = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    
    if (extras != null) {
      // Extras present without that key make getInt return 0, which is the landscape orientation
      // constant.
      setRequestedOrientation(extras.getInt("orientation"));
    }
    
    obveFen = ObveFen.getInstance();

    setContentView(R.layout.app_activity);
    // Must follow setContentView, since it finds the button container and checkboxes in the
    // inflated layout.
    layoutSubviews();
    setTitle("App Activity " + activityId);

    PortalButton pb = (PortalButton) findViewById(R.id.portalButton);
    pb.setResourceId(R.drawable.coin1);
    pb.getButton().setScaleType(ImageView.ScaleType.FIT_START);
    pb.setVisibility(View.VISIBLE);
    
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    
    CheckBox optOutChkb = (CheckBox) findViewById(R.id.optOutCheckbox);
    // With no user the box keeps whatever state it had.
    if(obveFen.getUser() == null) {
      return;
    }
    optOutChkb.setChecked(obveFen.getUser().isOptedOut());
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // A dialog still open is dismissed along with the activity, and the field is cleared either
    // way.
    if(customAchievement != null) {
      customAchievement.dismiss();
    }
    customAchievement = null;
  }
  
  @Override
  public boolean shouldPresentAchievement(com.obvefen.api.ObveFen instance, AchievementData achievement) {
    // Answers false to the library while the autopresent box is unchecked.
    return isAutopresentMode;
  }
  
  @Override
  public void onUnavailable(com.obvefen.api.ObveFen smInstance) {
    super.onUnavailable(smInstance);
    Toast.makeText(AppActivity.this, "Activity unavailable", Toast.LENGTH_SHORT).show();
  }
  
  @Override
  public void onPresented(com.obvefen.api.ObveFen instance) {
    Toast.makeText(AppActivity.this, "Activity presented", Toast.LENGTH_SHORT).show();
  }
  
  @Override
  public void onDismissed(com.obvefen.api.ObveFen instance) {
    Toast.makeText(AppActivity.this, "Activity dismissed", Toast.LENGTH_SHORT).show();
  }
  
  @Override
  public FrameLayout viewGroupForActivity(com.obvefen.api.ObveFen smInstance) {
    // AppConfig is read on each call, so a change made on the advanced screen applies at the next
    // call without restarting this activity.
    if(AppConfig.getInstance(this).isUsingCustomGroup()) {
      return (FrameLayout)findViewById(R.id.rootFrameLayout);
    }
    return super.viewGroupForActivity(smInstance);
  }
  
  private void layoutSubviews() {
    LinearLayout btnContainer = (LinearLayout) findViewById(R.id.actionButtonsLayout);
    // Clearing first keeps repeated calls from duplicating buttons.
    btnContainer.removeAllViews();

    // One LayoutParams object is shared by all fixed buttons: full width, wrapped height, weight
    // 0.5.
    ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.FILL_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);

    Button btn = createButton(INTRO_BTN, INTRO_BTN, null, layoutParams);
    btnContainer.addView(btn);

    btn = createButton(PORTAL_BTN, PORTAL_BTN, null, layoutParams);
    btnContainer.addView(btn);
    
    btn = createButton(FAQ_BTN, FAQ_BTN, null, layoutParams);
    btnContainer.addView(btn);
    
    btn = createButton(PRESENT_INTERSTITIAL_BTN, PRESENT_INTERSTITIAL_BTN, null,
        layoutParams);
    btnContainer.addView(btn);

    btn = createButton(LOG_ACTION_BTN, LOG_ACTION_BTN, null, layoutParams);
    btnContainer.addView(btn);

    btn = createButton(IAP_BTN, IAP_BTN, null, layoutParams);
    btnContainer.addView(btn);

    btn = createButton(DEEP_LINK, DEEP_LINK, null, layoutParams);
    btnContainer.addView(btn);

    btn = createButton(DEEP_REWARDS_LINK, DEEP_REWARDS_LINK, null, layoutParams);
    btnContainer.addView(btn);

    btn = createButton(PORTAL_FRAGMENT_BTN, PORTAL_FRAGMENT_BTN, null, layoutParams);
    btn.setEnabled(false);
    btnContainer.addView(btn);
    
    
    RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams (
        new LinearLayout.LayoutParams (
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f
            )
        );
    lps.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);

    final CheckBox autopresentChkb = (CheckBox) findViewById(R.id.autopresentCheckbox);
    // The listener is set again on each rebuild, replacing the earlier one.
    autopresentChkb.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CheckBox box = (CheckBox) v;
        isAutopresentMode = box.isChecked();
        TestAppBackgroundService.getService().logCheckPoint("AUTOPRESENT_SWITCH");
      }
    });
    // Re-syncs the flag with the box on each rebuild, since the field otherwise keeps its initial
    // true.
    isAutopresentMode = autopresentChkb.isChecked();

    final CheckBox optOutChkb = (CheckBox) findViewById(R.id.optOutCheckbox);
    optOutChkb.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CheckBox box = (CheckBox) v;
        boolean optOut = box.isChecked();
        // With no user yet there is nothing to opt out, so the box goes back to its state.
        if (obveFen.getUser() == null) {
          box.setChecked(!optOut);
          return;
        }
        obveFen.getUser().setOptedOut(getApplicationContext(), optOut);
        TestAppBackgroundService.getService().logCheckPoint("OPTOUT_SWITCH");
      }
    });
    
    // Without a user only the fixed buttons and the checkbox listeners are set.
    if(obveFen.getUser() == null) {
      return;
    }
    
    // The cast assumes the user object is a UserImpl, which exposes getAchievements.
    addActionButtons(((UserImpl)obveFen.getUser()).getAchievements());
  }

  private void addActionButtons(List<AchievementData> achievements) {
    // Holds the Session object's lock while the list is walked, so another block synchronized on
    // the same object cannot run meanwhile.
    synchronized (Session.getSession()) {
      LinearLayout btnContainer = (LinearLayout) findViewById(R.id.actionButtonsLayout);

      for (AchievementData achievement : achievements) {

        AchievementImpl achievementImpl = (AchievementImpl) achievement;

        String action = achievement.getAction();
        String name = achievement.getName();
        if (name == null)
          name = "UNNAMED ACHIEVEMENT";
        // For action "share", distance 3 and state S the detail reads "share, 3 S"; it is built
        // before the null-action check.
        String detail = String.format(Locale.US, "%s, %d %s", achievementImpl.getAction(),
            achievementImpl.getDistance(), achievementImpl.getState());

        // Achievements without an action get no button, since the action becomes the tag onClick
        // dispatches on.
        if (action == null)
          continue;
        Button btn = createButton(action, name, detail,
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
        btnContainer.addView(btn);
      }
    }
  }

  private Button createButton(String action, String btnText, String btnText2,
      ViewGroup.LayoutParams layoutParams) {
    // Returns null for a missing or empty label, before any view is made.
    if (btnText == null || btnText.length() == 0) {
      return null;
    }
    String htmlStr = "";
    if (btnText != null && btnText.length() > 0) {
      htmlStr += btnText;
    }
    // With both texts, "Portal" and "x" become "Portal<br/><small>x</small>", which Html.fromHtml
    // renders as two lines, the second smaller.
    if (btnText2 != null && btnText2.length() > 0) {
      if (htmlStr.length() > 0) {
        htmlStr += "<br/>";
      }
      htmlStr += "<small>" + btnText2 + "</small>";
    }

    Button btn = new Button(this);
    btn.setText(Html.fromHtml(htmlStr));
    // The tag carries the action string while the visible text may differ, as with achievements
    // shown by name.
    btn.setTag(action);
    btn.setOnClickListener(this);

    if (layoutParams != null) {
      btn.setLayoutParams(layoutParams);
    }
    btn.setTextSize(14.0f);
    btn.setTextColor(Color.BLACK);
    return btn;
  }

  public void onAppActivityButtonClick(View v) {
    Intent intent = new Intent(this, AppActivity.class);
    startActivity(intent);
  }

  public void onPresentButtonClick(View v) {
    // customAchievement is presented when set; otherwise the library presents its achievement
    // activity.
    if (customAchievement != null) {
      customAchievement.present();
    } else {
      obveFen.presentActivity(com.obvefen.api.ObveFen.ActivityType.ACHIEVEMENT);
    }
  }

  @Override
  public void onClick(View v) {
    // Tags are matched against the fixed labels first, ignoring case, so an achievement whose
    // action equals one of them in any case runs the fixed branch instead.
    String tag = (String) v.getTag();
    if (tag == null || tag.length() == 0) {
      return;
    }
    if (tag.equalsIgnoreCase(FAQ_BTN)) {
      obveFen.presentActivity(com.obvefen.api.ObveFen.ActivityType.PORTAL, "faq");
    } else if (tag.equalsIgnoreCase(PORTAL_BTN)){
      obveFen.presentActivity(com.obvefen.api.ObveFen.ActivityType.PORTAL);
    } else if(tag.equalsIgnoreCase(PORTAL_FRAGMENT_BTN)) {
      Intent intent = new Intent(this, FragmentActivity.class);
      startActivity(intent);
    } else if (tag.equalsIgnoreCase(PRESENT_INTERSTITIAL_BTN)) {
      // Only this branch uses presentActivity's boolean result; false brings up the toast.
      if (!obveFen.presentActivity(com.obvefen.api.ObveFen.ActivityType.INTERSTITIAL)) {
        Toast.makeText(this, "No interstitials available", Toast.LENGTH_SHORT).show();
      }
    } else if (tag.equalsIgnoreCase(LOG_ACTION_BTN)) {
      obveFen.logAction("Text Sent");
    } else if (tag.equalsIgnoreCase(IAP_BTN)) {
      // Logs a payment of 1.0, matching the one-unit purchase in the button label.
      obveFen.logPaymentTransaction(1.0f);
    } else if (tag.equalsIgnoreCase(DEEP_LINK)) {
      Intent intent = new Intent("android.intent.action.VIEW");
      String apiKey = AppConfig.getInstance(this).getApiKey();
      if (apiKey != null) {
        String url = String.format(Locale.US, "sm%s://portal/apps/%s/portal", apiKey, apiKey);
        intent.setData(Uri.parse(url));
        startActivity(intent);
      }
    } else if (tag.equalsIgnoreCase(DEEP_REWARDS_LINK)) {
      Intent intent = new Intent("android.intent.action.VIEW");
      String apiKey = AppConfig.getInstance(this).getApiKey();
      if (apiKey != null) {
        String url = String.format(Locale.US, "sm%s://portal/offers", apiKey);
        intent.setData(Uri.parse(url));
        startActivity(intent);
      }
    } else {
      // Any other tag is an achievement action: it is logged, then the buttons are rebuilt from
      // the user's current achievements.
      TestAppBackgroundService.getService().logCheckPoint("LOG_ACTION");
      obveFen.logAction(tag);
      layoutSubviews();
    }
  }
  
  @Override
  public void onUserUpdated(com.obvefen.api.ObveFen instance, User user) {
    // The base class handles the update first; the rebuild then lists the updated user's
    // achievements.
    super.onUserUpdated(instance, user);
    layoutSubviews();
  }
  
  public void presentPortalClick(View v) {
    com.obvefen.api.ObveFen.getInstance().presentActivity(com.obvefen.api.ObveFen.ActivityType.PORTAL);
  }
}
