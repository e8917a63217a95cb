/*
 * Tests x-launchapp through a real app page. launch installs an app named LaunchApp whose SCXML
 * sends each event in EVENTS on a click of the element with that name, the click's value as data.
 * It also routes every reply in REPLIES to the page, where app.executed reads a reply's data. The
 * Android intents the component starts are collected in app.started and taken in order by
 * started(). installAppFor makes the package manager resolve a given intent, shared reads back
 * files written to the file provider's folder, and stop tears down the app and any HTTP server.
 */
package com.cydara.mmi.launchapp;

import static com.cydara.cueme.workbench.ui.AppTestSupport.onClick;
import static com.cydara.cueme.workbench.ui.AppTestSupport.toPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.AlarmClock;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.cydara.cueme.workbench.cuemelauncher.StartRunner;
import com.cydara.cueme.workbench.ui.AppTestSupport;
import com.cydara.mmi.gui.CustomTabManagementActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * x-launchapp's events, sent from an app's SCXML on the page's clicks (a click on an element named
 * as an event sends it, the click's value as data); replies go to the page, and the intents the
 * component starts are checked as Android gets them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartRunner.HostWebView.class)
public class LaunchAppComponentTest {

    /**
     * Each name becomes a clickable element that sends that event to x-launchapp with the name as
     * target.
     */
    private static final String[] EVENTS = {"launch", "share", "addContact", "setAlarm", "showAlarm", "deleteAlarm", "email", "sms",
        "print", "openAppSettings", "openDeviceSettings", "openBrowser", "closeBrowser", "getLaunchSupport", "requestReview"};
    /**
     * Reply events forwarded to the page; a test reads a reply's data by its name.
     */
    private static final String[] REPLIES = {"didLaunchSuccess", "didLaunchFail", "shareSuccess", "shareFail", "addContactFail",
        "setAlarmSuccess", "showAlarmSuccess", "deleteAlarmSuccess", "emailFail", "smsSuccess", "smsFail", "printFail",
        "openAppSettingsSuccess", "openAppSettingsFail", "openDeviceSettingsSuccess", "openDeviceSettingsFail", "openBrowserSuccess",
        "openBrowserFail", "browserClosed", "closeBrowserSuccess", "getLaunchSupportResponse", "requestReviewSuccess", "requestReviewFail"};
    /**
     * URI prefix expected on files shared through the file provider; its last segment is the file
     * name that shared reads back.
     */
    private static final String PROVIDER = "content://com.chubb.esis.claimantportal.fileprovider/sharefolder/";

    private final AppTestSupport app = new AppTestSupport();
    private HttpServer server;

    @After
    public void stop() throws Exception {
        app.stop();
        // Only the spreadsheet test creates a server.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts with LaunchApp installed, whose events are sent with the event's name as target, and launches it. */
    private void launch() throws Exception {
        List<String> gos = new ArrayList<String>();
        for (String event : EVENTS) {
            gos.add(onClick(event, "x-launchapp", event, event));
        }
        gos.add(toPage("x-launchapp", REPLIES));
        app.start(AppTestSupport.addApp(app.packages(), "LaunchApp", AppTestSupport.scxml(gos.toArray(new String[0])),
                "x-launchapp=" + LaunchAppComponent.class.getName()));
        app.launch("LaunchApp", "resource://launchapp/home.html");
    }

    /** The next activity the app started. */
    private Intent started() {
        // Waits until at least one intent was started; remove(0) takes the oldest, so several
        // intents come out in start order.
        assertTrue("no activity was started", app.until(() -> !app.started.isEmpty()));
        return app.started.remove(0);
    }

    /** The text of a file the app shared through the manifest's file provider (its files/sharefolder). */
    private static String shared(Uri uri) throws Exception {
        // Maps a provider URI to a file by its last segment, e.g. .../sharefolder/n.txt reads
        // files/sharefolder/n.txt.
        return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "sharefolder/"
                + uri.getLastPathSegment()).toPath()), StandardCharsets.UTF_8);
    }

    /** Lets an app of the device answer intent. */
    private static void installAppFor(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        // The resolver applies to that intent only; its activity name is the package plus ".Main".
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test(timeout = 90000)
    public void launchOpensAUrlOrTheIntentItDescribes() throws Exception {
        launch();
        // A plain URL is opened as ACTION_VIEW with the URL as data.
        app.click("launch", "geo:0,0?q=claims");
        assertEquals("true", app.executed("didLaunchSuccess"));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("geo:0,0?q=claims", view.getDataString());

        // A JSON value gives the intent's action, URL, categories and string extras directly.
        app.click("launch", "{\"action\":\"android.intent.action.DIAL\",\"url\":\"tel:555\",\"category\":[\"c1\"],\"extras\":{\"from\":\"claim\"}}");
        app.executed("didLaunchSuccess");
        Intent dial = started();
        assertEquals("android.intent.action.DIAL tel:555 true claim", dial.getAction() + " " + dial.getDataString() + " "
                + dial.hasCategory("c1") + " " + dial.getStringExtra("from"));
        // An empty value fails with the message asserted below.
        app.click("launch", "");
        assertEquals("java.lang.Exception: Invalid launchUrl : ", app.executed("didLaunchFail"));
    }

    @Test(timeout = 90000)
    public void launchOfASpreadsheetDownloadsItAndOpensItThroughTheFileProvider() throws Exception {
        // Port 0 picks a free port; the handler echoes the request path as the body, so the
        // downloaded file's text equals its path.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        launch();
        app.click("launch", "http://127.0.0.1:" + server.getAddress().getPort() + "/sheets/q3.xlsx");
        app.executed("didLaunchSuccess");
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The spreadsheet is saved under its URL's file name and opened through the provider with
        // read permission granted.
        assertEquals(PROVIDER + "q3.xlsx", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("/sheets/q3.xlsx", shared(view.getData()));
    }

    @Test(timeout = 90000)
    public void shareOffersALinkOrFilesThroughTheChooser() throws Exception {
        launch();
        app.click("share", "{\"type\":\"link\",\"url\":\"https://claims.example/7\",\"title\":\"Claim 7\"}");
        app.executed("shareSuccess");
        // Sharing goes through the chooser, so the real intent is the EXTRA_INTENT of the one
        // started.
        Intent link = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " Claim 7 https://claims.example/7", link.getAction() + " "
                + link.getStringExtra(Intent.EXTRA_SUBJECT) + " " + link.getStringExtra(Intent.EXTRA_TEXT));

        // The file's data is a base64 data URL holding "hello".
        app.click("share", "{\"type\":\"files\",\"title\":\"Notes\",\"files\":[{\"data\":\"data:text/plain;base64,aGVsbG8=\",\"fileName\":\"n.txt\"}]}");
        app.executed("shareSuccess");
        Intent files = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, files.getAction());
        Uri file = files.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals(PROVIDER + "n.txt", file.toString());
        assertEquals("hello", shared(file));
        // Plain base64 is accepted too, but a file name that climbs out of the folder is refused.
        app.click("share", "{\"type\":\"files\",\"files\":[{\"data\":\"aGVsbG8=\",\"fileName\":\"../n.txt\"}]}");
        assertEquals("java.io.IOException: Invalid file name : ../n.txt", app.executed("shareFail"));
    }

    @Test(timeout = 90000)
    public void addContactOpensTheContactEditorWithTheFields() throws Exception {
        launch();
        app.click("addContact", "{\"name\":\"Ada\",\"phone\":\"555\"}");
        Intent contact = started();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, contact.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_ITEM_TYPE, contact.getType());
        // name and phone are passed as string extras of the same names.
        assertEquals("Ada 555", contact.getStringExtra("name") + " " + contact.getStringExtra("phone"));
    }

    @Test(timeout = 90000)
    public void setAlarmOpensTheClockWithTimeAndDays() throws Exception {
        launch();
        // hour 7 with am_pm "pm" is passed as 7 with EXTRA_IS_PM true; day names match in any case
        // and map to Calendar day constants.
        app.click("setAlarm", "{\"title\":\"Call back\",\"hour\":7,\"minute\":30,\"am_pm\":\"pm\",\"repeatOn\":[\"monday\",\"FRIDAY\"]}");
        assertEquals("success", app.executed("setAlarmSuccess"));
        Intent alarm = started();
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
        assertEquals("Call back 7:30 pm=true", alarm.getStringExtra(AlarmClock.EXTRA_MESSAGE) + " " + alarm.getIntExtra(AlarmClock.EXTRA_HOUR, 0)
                + ":" + alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, 0) + " pm=" + alarm.getBooleanExtra(AlarmClock.EXTRA_IS_PM, false));
        assertEquals(Arrays.asList(Calendar.MONDAY, Calendar.FRIDAY), alarm.getIntegerArrayListExtra(AlarmClock.EXTRA_DAYS));
    }

    @Test(timeout = 90000)
    public void showAlarmSearchesAlarmsByTheirLabel() throws Exception {
        launch();
        app.click("showAlarm", "{\"title\":\"Call back\"}");
        assertEquals("success", app.executed("showAlarmSuccess"));
        Intent alarms = started();
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, alarms.getAction());
        // Alarms are looked up by label, using the title as the message.
        assertEquals(AlarmClock.ALARM_SEARCH_MODE_LABEL, alarms.getStringExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE));
        assertEquals("Call back", alarms.getStringExtra(AlarmClock.EXTRA_MESSAGE));
    }

    @Test(timeout = 90000)
    public void deleteAlarmDismissesAnAlarm() throws Exception {
        launch();
        app.click("deleteAlarm", "");
        assertEquals("success", app.executed("deleteAlarmSuccess"));
        Intent dismiss = started();
        assertEquals(AlarmClock.ACTION_DISMISS_ALARM, dismiss.getAction());
        // With an empty value no search mode is set, so the dismissal is not narrowed.
        assertEquals(null, dismiss.getStringExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE));
    }

    @Test(timeout = 90000)
    public void emailComposesAMessageWithAttachmentsFromTheFileProvider() throws Exception {
        launch();
        app.click("email", "{\"to\":[\"ada@claims.example\"],\"subject\":\"Claim 7\",\"body\":\"See notes\","
                + "\"attachments\":[{\"data\":\"aGVsbG8=\",\"fileName\":\"notes.txt\"}]}");
        // Email also goes through the chooser; attachments are written to the provider folder.
        Intent email = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE + " ada@claims.example Claim 7 See notes", email.getAction() + " "
                + email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + " " + email.getStringExtra(Intent.EXTRA_SUBJECT) + " "
                + email.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("hello", shared(email.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0)));
        // html true makes the message type text/html.
        app.click("email", "{\"to\":[\"ada@claims.example\"],\"html\":true,\"body\":\"<p>Claim 7 \\\"urgent</p>\"}");
        assertEquals("text/html", started().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        app.click("email", "no json");
        // A value that isn't JSON fails with org.json's parse message.
        assertTrue(app.executed("emailFail").startsWith("Value no of type java.lang.String cannot be converted"));
    }

    @Test(timeout = 90000)
    public void smsComposesInTheSmsAppOrTheMessagingView() throws Exception {
        launch();
        // No app answers SENDTO for smsto:555 yet, so the component falls back to ACTION_VIEW with
        // the mms-sms type.
        app.click("sms", "{\"to\":\"555\",\"message\":\"On my way\"}");
        assertEquals("Success", app.executed("smsSuccess"));
        Intent fallback = started();
        assertEquals(Intent.ACTION_VIEW + " vnd.android-dir/mms-sms 555 On my way", fallback.getAction() + " " + fallback.getType() + " "
                + fallback.getStringExtra("address") + " " + fallback.getStringExtra(Intent.EXTRA_TEXT));
        // Once an app resolves SENDTO, it is used instead, and the text goes in sms_body.
        installAppFor(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:555")), "org.sms");
        app.click("sms", "{\"to\":\"555\",\"message\":\"On my way\"}");
        app.executed("smsSuccess");
        Intent sms = started();
        assertEquals(Intent.ACTION_SENDTO + " smsto:555 On my way", sms.getAction() + " " + sms.getDataString() + " " + sms.getStringExtra("sms_body"));
        // A missing message is refused.
        app.click("sms", "{\"to\":\"555\"}");
        assertEquals("Invalid data, sms 'message' is empty/null.", app.executed("smsFail"));
    }

    @Test(timeout = 90000)
    public void printTakesAPdfAndRefusesOtherFiles() throws Exception {
        launch();
        // Only the .txt request's printFail is checked; the .pdf request's outcome is not
        // asserted.
        app.click("print", "{\"data\":\"JVBERi0xLjQ=\",\"fileName\":\"claim.pdf\"}");
        app.click("print", "{\"data\":\"aGVsbG8=\",\"fileName\":\"claim.txt\"}");
        assertEquals("Invalid file contentType, printing is supported for images/pdf documents for now.", app.executed("printFail"));
    }

    @Test(timeout = 90000)
    public void openAppSettingsShowsThisAppsSettingsAndReportsTheReturn() throws Exception {
        launch();
        app.click("openAppSettings", "");
        // With no app resolving the settings intent, the failure's errorDescription says so.
        assertTrue(new JSONObject(app.executed("openAppSettingsFail")).getString("errorDescription").contains("No intent resolver found"));
        installAppFor(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.chubb.esis.claimantportal")), "android.settings");
        app.click("openAppSettings", "");
        Intent settings = started();
        assertEquals("package:com.chubb.esis.claimantportal", settings.getDataString());
        // Returning from settings, even with RESULT_CANCELED and no data, is reported as success
        // with data "{}".
        shadowOf(app.host()).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("{}", app.executed("openAppSettingsSuccess"));
    }

    @Test(timeout = 90000)
    public void openDeviceSettingsOpensTheSettingsScreenAsked() throws Exception {
        launch();
        app.click("openDeviceSettings", "");
        // Empty data fails with errorCode 1006.
        assertEquals(1006, new JSONObject(app.executed("openDeviceSettingsFail")).getInt("errorCode"));
        installAppFor(new Intent(Settings.ACTION_WIFI_SETTINGS), "android.settings");
        // The android object gives the settings action and extras for the intent.
        app.click("openDeviceSettings", "{\"android\":{\"action\":\"" + Settings.ACTION_WIFI_SETTINGS + "\",\"extras\":{\"from\":\"claim\"}}}");
        Intent wifi = started();
        assertEquals("claim", wifi.getStringExtra("from"));
        shadowOf(app.host()).receiveResult(wifi, Activity.RESULT_OK, new Intent().putExtra("done", "yes"));
        // Extras of the result intent are returned under "extras".
        assertEquals("yes", new JSONObject(app.executed("openDeviceSettingsSuccess")).getJSONObject("extras").getString("done"));
    }

    @Test(timeout = 90000)
    public void openBrowserShowsACustomTabThatCloseBrowserCloses() throws Exception {
        launch();
        app.click("openBrowser", "{\"url\":\"https://claims.example/7\",\"toolbar\":{\"showTitle\":true,\"backgroundColor\":\"#336699\"}}");
        assertEquals("success", app.executed("openBrowserSuccess"));
        Intent open = started();
        // Building the tab activity with the started intent makes it start the tab intent, which
        // names a browser package and carries the URL.
        ActivityController<CustomTabManagementActivity> tabs = Robolectric.buildActivity(CustomTabManagementActivity.class, open).setup();
        Intent tab = started();
        assertEquals("com.android.chrome https://claims.example/7", tab.getPackage() + " " + tab.getDataString());

        app.click("closeBrowser", "");
        // closeBrowser's intent reaches the tab activity as a new intent; its result is then fed
        // back to the host.
        tabs.newIntent(started());
        shadowOf(app.host()).receiveResult(open, Activity.RESULT_OK, shadowOf(tabs.get()).getResultIntent());
        // The tab closing is reported as browserClosed "Canceled", followed by
        // closeBrowserSuccess.
        assertEquals("Canceled", app.executed("browserClosed"));
        assertEquals("Success", app.executed("closeBrowserSuccess"));
        // Only HTTP(S) URLs are accepted.
        app.click("openBrowser", "{\"url\":\"ftp://claims.example/7\"}");
        assertEquals("Invalid url. Url must be a valid HTTP(S) url.", app.executed("openBrowserFail"));
    }

    @Test(timeout = 90000)
    public void getLaunchSupportListsTheAppsThatOpenEachUrl() throws Exception {
        launch();
        installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0")), "org.maps");
        // Answers come in request order: geo:0,0 lists the app installed for it, and claims:7,
        // which nothing resolves, has support false.
        app.click("getLaunchSupport", "[{\"url\":\"geo:0,0\"},{\"url\":\"claims:7\"}]");
        JSONArray support = new JSONArray(app.executed("getLaunchSupportResponse"));
        assertEquals("org.maps", support.getJSONObject(0).getJSONArray("supportedApps").getJSONObject(0).getString("package"));
        assertEquals(false, support.getJSONObject(1).getBoolean("support"));
    }

    @Test(timeout = 90000)
    public void requestReviewFailsWithoutThePlayStore() throws Exception {
        launch();
        app.click("requestReview", "");
        // In this environment a review request fails with this message.
        assertEquals("Rating couldn't completed", app.executed("requestReviewFail"));
    }
}
