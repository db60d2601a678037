/*
 * Drives the organisations screens the way a user would: each test starts from Host.launch (or
 * Host.fresh), which resets the world and the engine, opens OrgsActivity from the main screen's ⋮
 * menu, then taps rows, types into dialogs and presses their buttons. Other accounts act by
 * wrapping engine calls in OrgServer.as, and the engine's replies are JSON strings read with
 * org.json. After each step the test waits with Host.until for the screen texts or the engine's
 * model to change, so a dialog must be showing before its button is pressed. Every helper reaches
 * the one engine through EngineService.
 */
package net.melladex.android;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.internal.view.menu.MenuItemImpl;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.melladex.mobile.Engine;
import net.melladex.stand.OrgServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class OrgsTest {
  /**
   * Addresses of two other accounts; they act through OrgServer.as and are also texts expected on
   * screen.
   */
  private static final String BOB = "bob@example.org", ANN = "ann@example.org";

  @Test
  public void seatsMoveAndAPastedJoinLink() throws Exception {
    MainActivity main = Host.launch().get();
    // Made before the screen opens: BOB's org is named Beta and tagged beta, and the returned
    // string is a member join link into it.
    String beta = link(BOB, "Beta", "beta", "member");
    ActivityController<OrgsActivity> c = orgs(main);
    OrgsActivity a = c.get();
    // The screen's first texts must include the current-seat check mark, the own-org label and the
    // admin role.
    assertTrue(Host.texts(a).toString(), Host.texts(a).containsAll(List.of("✓", "org.mine", "org.admin")));

    tap(a, "org.paste");
    type(shown("org.paste"), beta);
    press(shown("org.paste"), BUTTON_POSITIVE);
    // Pasting leads to a question that names the org the link points to; confirming it sends the
    // join, and the screen then shows the waiting text.
    press(shown("org.join_q Beta"), BUTTON_POSITIVE);
    Host.until(() -> Host.texts(a).contains("org.waiting"));

    // Bob lets the phone in; back on the screen its new seat can be moved to.
    OrgServer.as(BOB, () -> engine().answerJoin(first(engine().joinRequests(), "request_id"), true));
    // BOB approves the first pending request, read from the request_id of joinRequests' first
    // entry; pause then resume plays the user leaving and coming back, after which the waiting
    // text must go.
    c.pause().resume();
    Host.until(() -> !Host.texts(a).contains("org.waiting"));
    // Tapping the new Beta seat asks whether to move there; the wait that follows needs the
    // model's current seat to be Beta and the check mark to sit right before Beta in layout order.
    tap(a, "Beta");
    press(shown("org.move_q Beta"), BUTTON_POSITIVE);
    // Once the screen has redrawn for the move, a member sees no requests or links.
    Host.until(() -> "Beta".equals(Model.read(engine()).orgs.currentSeat().name)
        && Host.texts(a).containsAll(List.of("✓", "Beta")) && Host.texts(a).indexOf("✓") + 1 == Host.texts(a).indexOf("Beta")
        && Host.texts(a).contains("org.member") && Host.texts(a).stream().noneMatch(s -> s.contains("org.h_links")));
  }

  @Test
  public void adminApprovesAndDeniesRequests() throws Exception {
    MainActivity main = Host.launch().get();
    // createJoinLink is given the name Acme and the member role; its reply carries the link under
    // data.link, which ANN and a third account then use to ask to join.
    String link = new JSONObject(engine().createJoinLink("Acme", "member")).getJSONObject("data").getString("link");
    OrgServer.as(ANN, () -> engine().joinOrg(link));
    OrgServer.as("cat@example.org", () -> engine().joinOrg(link));
    OrgsActivity a = orgs(main).get();
    // Waiting for the later requester means both requests are listed, so the header must count 2.
    Host.until(() -> Host.texts(a).contains("cat@example.org"));
    assertTrue(Host.texts(a).toString(), Host.texts(a).contains("org.admin · org.requests 2"));

    // tap takes the first matching button in layout order; the waits show that this first approve
    // acts on ANN's request and the deny that follows acts on the one left.
    tap(a, "org.approve");
    Host.until(() -> !Host.texts(a).contains(ANN));
    tap(a, "org.deny");
    Host.until(() -> !Host.texts(a).contains("cat@example.org"));
    // Both requests answered leaves the model's request count at 0.
    assertEquals(0, Model.read(engine()).orgs.requests);
    // Ann is in; Cat may ask again.
    assertEquals(409, refusal(OrgServer.as(ANN, () -> engine().joinOrg(link))));
    assertEquals(0, refusal(OrgServer.as("cat@example.org", () -> engine().joinOrg(link))));
  }

  @Test
  public void adminMakesSharesCopiesAndRevokesLinks() throws Exception {
    MainActivity main = Host.launch().get();
    OrgsActivity a = orgs(main).get();
    // The new-link row marks the link section as loaded.
    Host.until(() -> Host.texts(a).contains("org.new_link"));
    tap(a, "org.new_link");
    // In the new-link question the positive button makes a member link and the neutral one an
    // admin link, as the later waits for org.link_row org.member and org.link_row org.admin show.
    press(shown("org.newlink_q"), BUTTON_POSITIVE);
    // The org has no name yet: the app asks for one and makes the link with it.
    type(shown("org.name_first"), "Acme");
    press(shown("org.name_first"), BUTTON_POSITIVE);
    AlertDialog made = shown("org.link_made");
    // The made-link dialog holds a QR code: the first ImageView whose drawable is a bitmap, which
    // must be 200 pixels wide.
    ImageView qr = find(made.getWindow().getDecorView(), v -> v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable);
    assertEquals(200, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());
    // Neutral copies the link to the clipboard; on the second link the positive button shares it
    // instead.
    press(made, BUTTON_NEUTRAL);
    String copied = a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    assertTrue(copied, copied.startsWith("https://vendor.example/join/"));
    assertEquals("Acme", Model.read(engine()).orgs.currentSeat().name);

    Host.until(() -> Host.texts(a).contains("org.link_row org.member"));
    tap(a, "org.new_link");
    press(shown("org.newlink_q"), BUTTON_NEUTRAL);
    press(shown("org.link_made"), BUTTON_POSITIVE);
    // The started activity's intent wraps the share intent under EXTRA_INTENT, and the link is its
    // EXTRA_TEXT.
    Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    String shared = share.getStringExtra(Intent.EXTRA_TEXT);
    // Each new link is distinct, so the shared admin link differs from the copied member link.
    assertTrue(shared, shared.startsWith("https://vendor.example/join/") && !shared.equals(copied));

    Host.until(() -> Host.texts(a).contains("org.link_row org.admin"));
    // Tapping a link row asks whether to revoke it.
    tap(a, "org.link_row org.member");
    press(shown("org.revoke_q"), BUTTON_POSITIVE);
    Host.until(() -> !Host.texts(a).contains("org.link_row org.member"));
    // Revoked, the copied link is refused by peekJoin with 404, while the shared admin link still
    // gives no refusal (0).
    assertEquals(404, refusal(engine().peekJoin(copied)));
    assertEquals(0, refusal(engine().peekJoin(shared)));
  }

  @Test
  public void adminRenamesTheOrgAndSetsItsTagAndMine() throws Exception {
    MainActivity main = Host.launch().get();
    OrgsActivity a = orgs(main).get();
    Host.until(() -> Host.texts(a).contains("org.name"));
    // edit taps the row, waits for the dialog that shows the same text, types the value and
    // confirms.
    edit(a, "org.name", "Acme");
    // Both the model's current seat name and the screen must show the new name.
    Host.until(() -> "Acme".equals(Model.read(engine()).orgs.currentSeat().name) && Host.texts(a).contains("Acme"));
    edit(a, "org.tag", "acme");
    // Once set, the tag row shows the tag and, on its next line, a hint built from it.
    Host.until(() -> Host.texts(a).contains("acme\norg.tag_hint host.acme"));
    edit(a, "org.my_tag", "pixel");
    // org.my_tag sets the phone's own tag, read back from the model's orgs.tag.
    Host.until(() -> "pixel".equals(Model.read(engine()).orgs.tag));
  }

  @Test
  public void refusalsShowTheirTexts() throws Exception {
    MainActivity main = Host.launch().get();
    // Set up before the screen opens: BOB's org holds the tag beta, and ANN is approved into the
    // phone's own org Acme.
    String beta = link(BOB, "Beta", "beta", "member");
    String own = new JSONObject(engine().createJoinLink("Acme", "member")).getJSONObject("data").getString("link");
    OrgServer.as(ANN, () -> engine().joinOrg(own));
    engine().answerJoin(first(engine().joinRequests(), "request_id"), true);
    OrgsActivity a = orgs(main).get();
    Host.until(() -> Host.texts(a).contains("org.my_tag"));

    // Each bad edit ends in a refusal whose text said waits for and closes: beta clashes with
    // BOB's org, Big Tag has the wrong shape, and ann is refused as taken.
    edit(a, "org.tag", "beta");
    said("org.err_tag_clash");
    edit(a, "org.my_tag", "Big Tag");
    said("org.err_tag_shape");
    edit(a, "org.my_tag", "ann");
    said("org.err_tag_taken");
    // The own org's link is still asked about, then refused because the phone is already in it.
    paste(a, own);
    press(shown("org.join_q Acme"), BUTTON_POSITIVE);
    said("org.err_already");
    // Once BOB revokes the first of his links, the pasted Beta link is refused as dead with no
    // question first.
    OrgServer.as(BOB, () -> engine().revokeJoinLink(first(engine().joinLinks(), "link_id")));
    paste(a, beta);
    said("org.err_dead_link");
    // None of the refused edits changed the phone's own tag, which still reads me.
    assertEquals("me", Model.read(engine()).orgs.tag);
  }

  @Test
  public void aJoinLinkFromOutsideJoinsOrWaitsForTheEngine() throws Exception {
    // Before the engine is up the link goes to the main screen, which hands it on once there are orgs.
    Host.fresh();
    // Any link of this form serves here; the test checks only that it is handed on unchanged.
    Uri early = Uri.parse("https://vendor.example/join/early");
    JoinActivity j = Robolectric.buildActivity(JoinActivity.class, new Intent(Intent.ACTION_VIEW, early)).setup().get();
    // With no engine running, JoinActivity finishes at once and starts the main screen with the
    // link.
    assertTrue(j.isFinishing());
    Intent toMain = shadowOf(j).getNextStartedActivity();
    MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
    // Starting the services the main screen asked for brings the engine up.
    Host.services();
    // The one-slot array lets the lambda keep the intent it read; each try takes the next started
    // activity until one targets JoinActivity.
    Intent[] handed = new Intent[1];
    Host.until(() -> (handed[0] = shadowOf(main).getNextStartedActivity()) != null
        && handed[0].getComponent() != null
        && JoinActivity.class.getName().equals(handed[0].getComponent().getClassName()));
    assertEquals(early, handed[0].getData());

    // With the engine up, JoinActivity (which the link's form reaches) asks and joins.
    Host.launch();
    // Host.launch has reset the world and started a fresh engine, so Beta and its link are made
    // anew.
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link(BOB, "Beta", "beta", "member")))
        .addCategory(Intent.CATEGORY_BROWSABLE);
    // The package manager resolves a browsable view of the link to JoinActivity, so a tapped link
    // reaches it.
    assertEquals(JoinActivity.class.getName(),
        RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
    JoinActivity join = Robolectric.buildActivity(JoinActivity.class, view).setup().get();
    AlertDialog ask = shown("org.join_q Beta");
    assertTrue(texts(ask.getWindow().getDecorView()).toString(),
        texts(ask.getWindow().getDecorView()).contains("org.join_note Beta\norg.join_stay org.mine"));
    press(ask, BUTTON_POSITIVE);
    Host.until(join::isFinishing);
    // After joining, Beta is the first entry in the model's pending orgs.
    assertEquals("Beta", Model.read(engine()).orgs.pending.get(0).name);
    // A revoked link is refused, and the screen closes with the refusal.
    OrgServer.as(BOB, () -> engine().revokeJoinLink(first(engine().joinLinks(), "link_id")));
    // The same intent, after BOB revokes the link, gets a refusal dialog; closing it finishes the
    // activity.
    JoinActivity dead = Robolectric.buildActivity(JoinActivity.class, view).setup().get();
    press(shown("org.err_dead_link"), BUTTON_POSITIVE);
    assertTrue(dead.isFinishing());
  }

  @Test
  public void consoleOpensItsPageWithTheSeedOrShowsARefusal() throws Exception {
    // Settings' console row opens the screen.
    SettingsActivity settings = SettingsTest.open().get();
    // Clicking the console row in Settings starts ConsoleActivity, built here from that intent.
    SettingsTest.row(settings.getWindow().getDecorView(), "org.console_title").performClick();
    Intent open = shadowOf(settings).getNextStartedActivity();
    ConsoleActivity console = Robolectric.buildActivity(ConsoleActivity.class, open).setup().get();
    WebView web = find(console.getWindow().getDecorView(), WebView.class::isInstance);
    // The WebView is handed a loopback URL; the page is fetched over real HTTP with 5-second
    // timeouts and must mention melladex.
    Host.until(() -> shadowOf(web).getLastLoadedUrl() != null);
    String url = shadowOf(web).getLastLoadedUrl();
    assertTrue(url, url.startsWith("http://127.0.0.1:"));
    URLConnection page = new URL(url).openConnection();
    page.setConnectTimeout(5000);
    page.setReadTimeout(5000);
    try (InputStream in = page.getInputStream()) {
      assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("melladex"));
    }
    // Robolectric's WebView loads nothing: the end of the first load is played to it.
    shadowOf(web).getWebViewClient().onPageFinished(web, url);
    // The seed is the last script the activity evaluated once the finished load is played to it;
    // it assigns window.melladex and must carry the org field as checked.
    String seed = shadowOf(web).getLastEvaluatedJavascript();
    assertTrue(seed, seed.startsWith("window.melladex=") && seed.contains("\"org\":\"\""));

    // A member's console is refused: the refusal is shown, and the screen closes with it.
    String beta = link(BOB, "Beta", "beta", "member");
    // The phone joins Beta itself, BOB approves, and useOrg switches to seats index 1, the seat
    // after the own one, where the phone is only a member.
    engine().joinOrg(beta);
    OrgServer.as(BOB, () -> engine().answerJoin(first(engine().joinRequests(), "request_id"), true));
    engine().useOrg(Model.read(engine()).orgs.seats.get(1).accountId);
    // The same start intent now gets an admin-only refusal; closing it finishes the activity.
    ConsoleActivity refused = Robolectric.buildActivity(ConsoleActivity.class, open).setup().get();
    press(shown("org.err_admin_only"), BUTTON_POSITIVE);
    assertTrue(refused.isFinishing());
  }

  // ---- the user's moves ----

  private static Engine engine() {
    return EngineService.engine();
  }

  /** Another person's org with that name and tag, and a join link into it. */
  private static String link(String who, String name, String tag, String role) throws Exception {
    // Everything inside runs under OrgServer.as(who): updateOrg names and tags the org first, so
    // createJoinLink is given an empty name and only the role.
    return OrgServer.as(who, () -> {
      engine().updateOrg(name, tag);
      return new JSONObject(engine().createJoinLink("", role)).getJSONObject("data").getString("link");
    });
  }

  private static String first(String reply, String field) throws Exception {
    // Reads a field of the first entry of the reply's data array; an empty array throws
    // JSONException, so callers use it only once a request or link exists.
    return new JSONObject(reply).getJSONArray("data").getJSONObject(0).getString(field);
  }

  private static int refusal(String reply) throws Exception {
    // 0 means the reply had no refusal object; otherwise its status, for example 404 for a revoked
    // link.
    JSONObject no = new JSONObject(reply).optJSONObject("refusal");
    return no == null ? 0 : no.getInt("status");
  }

  /** The organisations screen, from the ⋮ menu of the main screen. */
  private static ActivityController<OrgsActivity> orgs(MainActivity main) {
    tapIcon(main, "phone.menu");
    // Each item of the latest popup menu is checked, and only the one titled org.section is
    // invoked.
    for (int i = 0; i < ShadowPopupMenu.getLatestPopupMenu().getMenu().size(); i++) {
      MenuItem item = ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(i);
      if (item.getTitle().toString().equals("org.section")) ((MenuItemImpl) item).invoke();
    }
    ActivityController<OrgsActivity> c =
        Robolectric.buildActivity(OrgsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    // The paste row marks the screen as loaded.
    Host.until(() -> Host.texts(c.get()).contains("org.paste"));
    return c;
  }

  /** Taps the image button described so. */
  private static void tapIcon(Activity a, String description) {
    find(a.getWindow().getDecorView(), v -> v instanceof ImageButton
        && description.equals(String.valueOf(v.getContentDescription()))).performClick();
    // 50 ms of the main looper's clock lets the work the click posted run.
    Host.idle(50);
  }

  /** Taps the row or button that shows this text. */
  private static void tap(Activity a, String text) {
    View v = find(a.getWindow().getDecorView(), t -> t instanceof TextView && ((TextView) t).getText().toString().equals(text));
    while (!v.isClickable()) v = (View) v.getParent();
    v.performClick();
    Host.idle(50);
  }

  private static void edit(Activity a, String field, String value) {
    tap(a, field);
    // The edit dialog is expected to show the field's own text.
    AlertDialog d = shown(field);
    type(d, value);
    press(d, BUTTON_POSITIVE);
  }

  private static void paste(Activity a, String link) {
    tap(a, "org.paste");
    type(shown("org.paste"), link);
    press(shown("org.paste"), BUTTON_POSITIVE);
  }

  /** The refusal dialog with this text; closes it. */
  private static void said(String text) {
    press(shown(text), BUTTON_POSITIVE);
  }

  /** Waits for the showing dialog that has this text. */
  private static AlertDialog shown(String text) {
    // Waits until the latest dialog is showing and one of its views has exactly this text, so a
    // partial match such as org.join_q alone fails.
    Host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
        && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /**
   * Types into the first EditText of the dialog, in layout order.
   */
  private static void type(AlertDialog d, String text) {
    ((EditText) find(d.getWindow().getDecorView(), EditText.class::isInstance)).setText(text);
  }

  private static void press(AlertDialog d, int button) {
    d.getButton(button).performClick();
    Host.idle(50);
  }

  /**
   * Unlike Host.texts, keeps hidden and empty texts, so a dialog's title, message and button
   * labels are all included.
   */
  private static List<String> texts(View v) {
    List<String> out = new ArrayList<>();
    if (v instanceof TextView) out.add(((TextView) v).getText().toString());
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      out.addAll(texts(((ViewGroup) v).getChildAt(i)));
    }
    return out;
  }

  @SuppressWarnings("unchecked")
  private static <V extends View> V find(View v, Predicate<View> match) {
    // Depth-first, a parent before its children; null when nothing matches, and the unchecked cast
    // means a wrong V fails only at the caller.
    if (match.test(v)) return (V) v;
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      V in = find(((ViewGroup) v).getChildAt(i), match);
      if (in != null) return in;
    }
    return null;
  }
}
