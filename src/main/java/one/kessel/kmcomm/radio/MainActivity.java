/*
 * Builds the radio player screen entirely in code as a scrolling vertical stack of views, and
 * keeps it in step with a bound RadioService. onCreate creates the views and keeps the status
 * text, listener count, play button and equalizer in public fields. onStart binds the service
 * through one shared RadioServiceConnection, and onStop detaches the service's state listener and
 * unbinds. The static refresh method reads the service's playing, started, statusText and
 * listenerCount fields and rewrites those stored views, so it relies on onCreate having filled the
 * fields first. Clicks on the language, play and licenses buttons go to MenuActionHandler
 * instances created with codes 0, 1 and 2.
 */
package one.kessel.kmcomm.radio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.radio.stream.ActionClickListener;
import app.radio.stream.EqualizerView;
import app.radio.stream.InsetsListener;
import app.radio.stream.MenuActionHandler;
import app.radio.stream.RadioServiceConnection;
import app.radio.stream.UiHelper;

public final class MainActivity extends Activity {
  public Button play;
  public TextView listeners, status;
  public EqualizerView wave;
  /**
   * Null whenever no binding is active, since onStop clears it; refresh treats null as neither
   * playing nor started.
   */
  public RadioService service;
  /**
   * Holds the result of bindService in onStart, so onStop unbinds only when binding actually
   * succeeded.
   */
  public boolean bound;
  /**
   * The same instance must be passed to both bindService and unbindService, so it is created once
   * per activity.
   */
  public final RadioServiceConnection connection = new RadioServiceConnection(MainActivity.this);

  @Override public final void onCreate(Bundle b) {
    super.onCreate(b);
    // Makes the hardware volume keys adjust the music stream even while nothing is playing.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    getWindow().setStatusBarColor(UiHelper.BACKGROUND);
    getWindow().setNavigationBarColor(UiHelper.BACKGROUND);

    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(dp(24), dp(20), dp(24), dp(24));
    layout.setBackgroundColor(UiHelper.BACKGROUND);
    layout.setOnApplyWindowInsetsListener(new InsetsListener(this));

    LinearLayout brand = new LinearLayout(this);
    brand.setGravity(Gravity.CENTER_VERTICAL);
    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.kessel_logo);
    logo.setContentDescription("Brightwater Racing");
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    logo.setPadding(dp(7), dp(5), dp(7), dp(5));
    logo.setBackground(roundedBackground(Color.WHITE, 4, null));
    brand.addView(logo, new LinearLayout.LayoutParams(dp(202), dp(52)));
    View gap = new View(this);
    // A zero-width view with weight 1 takes all free width, pushing the language button to the
    // right edge.
    brand.addView(gap, new LinearLayout.LayoutParams(0, 1, 1f));
    // The button shows the language it switches to: a stored "de" gives the label "EN", and any
    // other value gives "DE".
    String next = UiHelper.loadLanguage(this).equals("de") ? "EN" : "DE";
    Button language = styledButton(next, false, new MenuActionHandler(MainActivity.this, 0));
    language.setContentDescription(UiHelper.localized(this, "Auf Englisch wechseln", "Switch to German"));
    brand.addView(language, new LinearLayout.LayoutParams(dp(48), dp(48)));
    layout.addView(brand);
    spacer(layout, 30);

    TextView eyebrow = textView("FRIENDS & FAMILY", 11, UiHelper.ACCENT, true);
    eyebrow.setLetterSpacing(0.16f);
    layout.addView(eyebrow);
    spacer(layout, 12);
    LinearLayout heroRow = new LinearLayout(this);
    heroRow.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout hero = new LinearLayout(this);
    hero.setOrientation(LinearLayout.VERTICAL);
    SpannableString headline = new SpannableString("KMComm\nRadio.");
    // In "KMComm\nRadio." the characters from index 12 up to 13 are just the final ".", so only
    // the dot is drawn in the accent colour.
    headline.setSpan(new ForegroundColorSpan(UiHelper.ACCENT), 12, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    TextView title = textView(headline, 40, UiHelper.TEXT, true);
    title.setLineSpacing(0, 0.98f);
    title.setLetterSpacing(-0.04f);
    hero.addView(title);
    spacer(hero, 12);
    hero.addView(textView(UiHelper.localized(this,
      "Mitten im Team.", "Inside the team."),
      17, UiHelper.MUTED, false));
    // Width 0 with weight 1 lets the text column take whatever width the 76dp image leaves.
    heroRow.addView(hero, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
    ImageView flamingo = new ImageView(this);
    flamingo.setImageResource(R.drawable.flamingo);
    flamingo.setImageTintList(ColorStateList.valueOf(UiHelper.ACCENT));
    flamingo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    flamingo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    heroRow.addView(flamingo, new LinearLayout.LayoutParams(dp(76), dp(143)));
    layout.addView(heroRow);
    spacer(layout, 28);

    LinearLayout player = new LinearLayout(this);
    player.setOrientation(LinearLayout.VERTICAL);
    player.setBackground(roundedBackground(UiHelper.SURFACE, 12, UiHelper.BORDER));
    player.setPadding(dp(20), dp(20), dp(20), dp(20));

    TextView state = textView(UiHelper.localized(this, "Bereit zum Zuhören", "Ready to listen"), 14, UiHelper.MUTED, true);
    // A polite live region makes screen readers announce the new text whenever refresh changes the
    // status.
    state.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    status = state;
    player.addView(state);
    wave = new EqualizerView(this);
    // The wave spans the card width.
    player.addView(wave, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(84)));
    // The label set here shows only until refresh runs; after that, refresh rewrites it from the
    // service's started flag.
    play = styledButton(UiHelper.localized(this, "Jetzt zuhören", "Listen now"), true, new MenuActionHandler(this, 1));
    player.addView(play, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(58)));
    spacer(player, 18);
    // Starts empty and stays empty until refresh first runs.
    TextView count = textView("", 12, UiHelper.MUTED, false);
    count.setGravity(Gravity.CENTER);
    listeners = count;
    player.addView(count);
    layout.addView(player);
    spacer(layout, 22);

    layout.addView(textView(UiHelper.localized(this,
      "Live dabei. Auch mit Display aus.",
      "Stay live. Even with the screen off."), 15, UiHelper.TEXT, true));
    spacer(layout, 7);
    TextView hint = textView(UiHelper.localized(this,
      "Die Lautstärke regelst du wie gewohnt mit den Handytasten oder am Kopfhörer.",
      "Adjust the volume using your phone or headphone controls."), 13, UiHelper.MUTED, false);
    // Adds dp(3) pixels between lines while keeping the normal line-height multiplier of 1.
    hint.setLineSpacing(dp(3), 1f);
    layout.addView(hint);
    spacer(layout, 26);

    LinearLayout low = new LinearLayout(this);
    low.setGravity(Gravity.CENTER_VERTICAL);
    TextView license = textView("KMCOMM RADIO  /  1.0.0", 10, UiHelper.MUTED, true);
    license.setLetterSpacing(0.06f);
    low.addView(license, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
    Button legal = styledButton(UiHelper.localized(this, "Lizenzen", "Licenses"), false, new MenuActionHandler(this, 2));
    low.addView(legal, new LinearLayout.LayoutParams(dp(92), dp(48)));
    layout.addView(low);

    ScrollView scroll = new ScrollView(this);
    // Stretches the content to at least the viewport height, so the background still fills the
    // screen when the content is short.
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(UiHelper.BACKGROUND);
    scroll.addView(layout);
    setContentView(scroll);
  }

  @Override public final void onStart() {
    super.onStart();
    Intent i = new Intent(this, RadioService.class);
    // BIND_AUTO_CREATE creates the service if it is not already running.
    bound = bindService(i, connection, Context.BIND_AUTO_CREATE);
  }
  @Override public final void onStop() {
    // Clears the listener before dropping the reference, so the service no longer reaches this
    // stopped activity through it.
    if (service != null) service.stateListener = null;
    if (bound) unbindService(connection);
    bound = false;
    // After this, a refresh call shows the idle texts until a new binding sets the service again.
    service = null;
    super.onStop();
  }

  // Updates status, listener count, play button and wave from the bound service state.
  public static final void refresh(MainActivity activity) {
    RadioService service = activity.service;
    // With no service, the status reads "Ready to listen", the count reads unavailable, the button
    // reads "Listen now" and the wave stops.
    boolean live = service != null && service.playing;
    activity.status.setText(live ? UiHelper.localized(activity, "●  LIVE AUS DEM TEAM", "●  LIVE FROM THE TEAM") :
      (service != null && service.statusText != null ? service.statusText
        : UiHelper.localized(activity, "Bereit zum Zuhören", "Ready to listen")));
    // The highlight colour appears only while live; every other state, including a service status
    // message, stays muted.
    activity.status.setTextColor(live ? UiHelper.HIGHLIGHT : UiHelper.MUTED);
    // A count of 12 gives "12 listeners tuned in"; a null count, or no service at all, shows the
    // unavailable text.
    activity.listeners.setText(service != null && service.listenerCount != null ?
      service.listenerCount + " " + UiHelper.localized(activity, "Zuhörer live dabei", "listeners tuned in") :
      UiHelper.localized(activity, "Zuhörerzahl nicht verfügbar", "Listener count unavailable"));
    // The label follows the service's started flag, not playing, so the button can read "Stop"
    // before audio is live.
    activity.play.setText(service != null && service.started ? UiHelper.localized(activity, "Wiedergabe stoppen", "Stop playback") :
      UiHelper.localized(activity, "Jetzt zuhören", "Listen now"));
    activity.wave.animating = live;
    // The flag alone does not repaint the view, so invalidate forces a redraw that picks up the
    // new state.
    activity.wave.invalidate();
  }

  public final Button styledButton(String text, boolean primary, MenuActionHandler handler) {
    Button button = new Button(this);
    button.setText(text);
    button.setTextSize(primary ? 17 : 14);
    button.setAllCaps(false);
    button.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    button.setTextColor(primary ? UiHelper.BACKGROUND : UiHelper.TEXT);
    // The ripple uses translucent white (alpha 0x33) over the rounded shape; with a null mask, the
    // ripple is bounded by that shape.
    button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),
      roundedBackground(primary ? UiHelper.ACCENT : UiHelper.SURFACE, 8, primary ? null : UiHelper.BORDER), null));
    button.setPadding(dp(12), dp(8), dp(12), dp(8));
    // Keeps every button at least 48dp tall, even when its text is small.
    button.setMinimumHeight(dp(48));
    button.setOnClickListener(new ActionClickListener(handler));
    return button;
  }
  /**
   * Truncates toward zero: at density 2.75, dp(24) gives 66 and dp(7) gives 19 rather than 19.25.
   */
  public final int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }
  public final TextView textView(CharSequence text, float size, int color, boolean bold) {
    TextView view = new TextView(this);
    view.setText(text);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
    // Dropping the font padding keeps the gaps between texts equal to the spacer heights.
    view.setIncludeFontPadding(false);
    return view;
  }
  public final GradientDrawable roundedBackground(int color, int radius, Integer stroke) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(color);
    shape.setCornerRadius(dp(radius));
    // A null stroke means no border, which is how primary buttons end up borderless.
    if (stroke != null) shape.setStroke(dp(1), stroke);
    return shape;
  }
  public final void spacer(LinearLayout parent, int height) {
    // The view is 1 pixel wide, so it adds only vertical space of the given dp height.
    parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height)));
  }
}
