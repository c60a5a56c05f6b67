package com.galrovik.bdeyes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocationClient;
import com.galrovik.bdeyes.first.FamilyPowerActivity;
import com.galrovik.bdeyes.first.NoticeActivity;
import com.galrovik.bdeyes.first.PermissionManageActivity;
import com.galrovik.bdeyes.first.SetUpActivity;
import com.galrovik.bdeyes.fragment.FirstFragment;
import com.galrovik.bdeyes.fragment.MessageFragment;
import com.galrovik.bdeyes.map.MapActivity;
import com.galrovik.bdeyes.map.OrbitMapActivity;
import com.galrovik.bdeyes.service.MyService;
import com.galrovik.bdeyes.time.SetTimeActivity;
import com.galrovik.bdeyes.utils.db.PreferenceUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Main screen tabs, home (city, six buttons), messages and notices. */
public class MainScreenTest extends BackendTestBase {

    private static MainActivity openMain() {
        // setup brings the activity to resumed, so its fragments are attached.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Fragment fragment(MainActivity main, Class<?> type) {
        // This returns the first attached fragment of that type, or null.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f;
        return null;
    }

    /** Opens the 消息 tab and returns its list once it holds count messages. */
    private static RecyclerView messages(MainActivity main, int count) throws Exception {
        // This uses clickLater because the tabs respond to xUtils @Event clicks.
        clickLater(main, R.id.main_tab_message);
        return rows(main, R.id.message_list, count);
    }

    private void invite(String[] from, String phone) throws Exception {
        post("Apppower/addpower", "uid", from[0], "tokenid", from[1], "telphone", phone);
    }

    @Test
    public void tabsSwitchAndMessagesReloadWhenShown() throws Exception {
        // boss only sends invitations; bob is the stored login.
        String[] boss = register("boss", "13800000001", "secret123");
        loginAs("2", "bob", "13800000002");
        MainActivity main = openMain();
        Fragment first = fragment(main, FirstFragment.class);
        assertTrue(first.isVisible());
        messages(main, 0);
        Fragment messages = fragment(main, MessageFragment.class);
        assertTrue(messages.isVisible());
        assertTrue(first.isHidden());

        // The invitation arrives while the messages tab is hidden. Showing the tab again must
        // reload it for the row to appear.
        invite(boss, "13800000002");
        clickLater(main, R.id.main_tab_first);
        assertTrue(messages.isHidden());
        assertTrue(first.isVisible());
        // The message text is the inviter's name followed by the fixed invitation wording.
        assertEquals("boss邀请您成为一级管理员", rowText(messages(main, 1), 0, R.id.tv_messages_show));
    }

    @Test
    public void homeShowsCityOfFixAndStartsService() throws Exception {
        loginAs("2", "bob", "13800000002");
        MainActivity main = openMain();
        // The location permission is requested when the main screen opens.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // the user allows it
        // An update with no city keeps the placeholder and does not start the service.
        fix(null);
        assertEquals("定位中…", text(main, R.id.first_hrad_txt));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        fix("杭州市");
        assertEquals("杭州市", text(main, R.id.first_hrad_txt));
        // The service starts only after an update that names a city.
        assertEquals(MyService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void homeLeftBeforeAFixStopsAskingForFixes() throws Exception {
        loginAs("2", "bob", "13800000002");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The screen is destroyed before any location arrives, so a later one must not start the
        // service.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        fix("杭州市");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /** A GPS fix in that city, 3 s (more than the 2 s interval) after the previous one. */
    private static void fix(String city) {
        Address address = new Address(Locale.CHINA);
        address.setLocality(city);
        // The geocoder's answer is set before the location is sent, so that location resolves to
        // this city.
        shadowOf(AMapLocationClient.getGeocoder(app())).setFromLocation(Collections.singletonList(address));
        // Waiting 3 s puts this update past the 2 s interval since the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(30.27);
        loc.setLongitude(120.15);
        // The time and elapsed realtime are both now, so the location counts as current.
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeButtonsOpenTheirScreens() throws Exception {
        // With role "1", the permission button opens FamilyPowerActivity.
        loginAs("1", "bob", "13800000002");
        MainActivity main = openMain();
        int[] buttons = {R.id.first_position, R.id.first_trajectory, R.id.first_permition, R.id.first_notice,
                R.id.first_electronic, R.id.first_setup};
        Class<?>[] screens = {MapActivity.class, OrbitMapActivity.class, FamilyPowerActivity.class,
                NoticeActivity.class, SetTimeActivity.class, SetUpActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            clickLater(main, buttons[i]);
            // getNextStartedActivity consumes each intent, so every pass checks only its own
            // click.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // Role "3" sends the permission button to PermissionManageActivity. A new main screen is
        // opened so it reads the new role.
        PreferenceUtils.setPrefString(app(), "role", "3");
        main = openMain();
        clickLater(main, R.id.first_permition);
        assertEquals(PermissionManageActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void acceptBindsAsInvitedAndShowsTime() throws Exception {
        String[] boss = register("boss", "13800000001", "secret123");
        String[] bob = loginAs("2", "bob", "13800000002");
        invite(boss, "13800000002");
        // c_time is in seconds, hence the multiplication by 1000 below.
        long sent = JSON.parseObject(post("Appcenter/getnews", "uid", bob[0], "tokenid", bob[1]))
                .getJSONArray("data").getJSONObject(0).getLongValue("c_time");
        RecyclerView list = messages(openMain(), 1);
        // The expected time uses the row's pattern and the default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(sent * 1000)),
                rowText(list, 0, R.id.tv_messages_time));
        TextView ok = (TextView) row(list, 0).findViewById(R.id.set_up_ok);
        ok.performClick();
        waitForToast("接受成功");
        assertEquals("已接受", ok.getText().toString());
        // bob now appears in boss's level-1 list.
        assertTrue(post("Apppower/listpower", "uid", boss[0], "tokenid", boss[1], "sort", "1").contains("bob"));

        // the main screen now stores the member's level and group
        PreferenceUtils.setPrefString(app(), "jingli", "");
        openMain();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !PreferenceUtils.getPrefString(app(), "jingli", "").isEmpty();
            }
        });
        assertEquals("1", PreferenceUtils.getPrefString(app(), "jingli", ""));
        // ordkey holds the uid of the manager who sent the invitation.
        assertEquals(boss[0], PreferenceUtils.getPrefString(app(), "ordkey", ""));
    }

    @Test
    public void rejectDeletesAndPullReloads() throws Exception {
        String[] boss = register("boss", "13800000001", "secret123");
        String[] carol = register("carol", "13800000003", "secret123");
        loginAs("2", "bob", "13800000002");
        invite(boss, "13800000002");
        MainActivity main = openMain();
        row(messages(main, 1), 0).findViewById(R.id.set_up_clear).performClick();
        waitForToast("拒绝成功");
        // After a rejection the list reloads with no rows.
        RecyclerView list = rows(main, R.id.message_list, 0);

        invite(carol, "13800000002");
        // carol's invitation appears only after the pull reloads the list.
        pullToRefresh(list);
        assertEquals("carol邀请您成为一级管理员", rowText(rows(main, R.id.message_list, 1), 0, R.id.tv_messages_show));
    }

    @Test
    public void otherInvitationStaysOpenAndFailsOnceBound() throws Exception {
        String[] boss = register("boss", "13800000001", "secret123");
        String[] carol = register("carol", "13800000003", "secret123");
        loginAs("2", "bob", "13800000002");
        invite(boss, "13800000002");
        invite(carol, "13800000002");
        MainActivity main = openMain();
        // The newest message is listed first, so row 0 is carol's.
        row(messages(main, 2), 0).findViewById(R.id.set_up_ok).performClick(); // carol's, the newer one
        waitForToast("接受成功");
        // The accepted message leaves the list, and boss's invitation moves up to row 0.
        RecyclerView list = rows(main, R.id.message_list, 1);
        assertEquals("boss邀请您成为一级管理员", rowText(list, 0, R.id.tv_messages_show));
        TextView ok = (TextView) row(list, 0).findViewById(R.id.set_up_ok);
        assertEquals("接受", ok.getText().toString());
        ok.performClick();
        // A failed accept shows no toast to wait for, so a fixed pause lets the reply arrive.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The button stays at "接受": once bob is bound to carol, boss's invitation cannot be
        // accepted.
        assertEquals("接受", ok.getText().toString());
        // bob is still in carol's level-1 list.
        assertTrue(post("Apppower/listpower", "uid", carol[0], "tokenid", carol[1], "sort", "1").contains("bob"));
    }

    @Test
    public void noticesListWithPicturesOfTheGroup() throws Exception {
        // The disk cache is emptied so fetched() reflects only what this test loads.
        ImageLoader.getInstance().clearDiskCache();
        String[] me = loginAs("2", "boss", "13800000001");
        String[] auth = {"uid", me[0], "tokenid", me[1]};
        String head = JSON.parseObject(postFiles("Appcenter/saveimage", auth, "HEAD".getBytes()))
                .getJSONObject("data").getString("user_image");
        postFiles("Appnotice/notice_upload", new String[]{"uid", me[0], "tokenid", me[1], "content", "明天开会"},
                "ONE".getBytes(), "TWO".getBytes());
        postFiles("Appnotice/notice_upload", new String[]{"uid", me[0], "tokenid", me[1], "content", "没有图片"});
        String[] other = register("carol", "13800000003", "secret123");
        // carol is in no group with boss, so this notice must not be listed, which is why only 2
        // rows are expected.
        postFiles("Appnotice/notice_upload", new String[]{"uid", other[0], "tokenid", other[1], "content", "别的组"});
        final String[] urls = new String[3];
        urls[0] = "http://app.server.example/Public/Uploads/head_portrait/" + head;
        for (int i = 0; i < 2; i++) {
            // Entry 1 of the newest-first reply is the notice with two pictures. Its image names
            // complete the URLs that fetched() looks up.
            urls[i + 1] = "http://app.server.example/Public/Uploads/notice_images/" + JSON.parseObject(post(
                    "Appnotice/get_notice", auth)).getJSONArray("data").getJSONObject(1)
                    .getJSONArray("images").getJSONObject(i).getString("image");
        }

        NoticeActivity notices = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        RecyclerView list = rows(notices, R.id.notice_recyclerView, 2); // newest first
        assertEquals("没有图片", rowText(list, 0, R.id.notice_list_content));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.notice_list_img).getVisibility());
        assertEquals("boss", rowText(list, 1, R.id.notice_list_name));
        assertEquals("刚刚", rowText(list, 1, R.id.notice_list_time));
        assertEquals("明天开会", rowText(list, 1, R.id.notice_list_content));
        View picture = row(list, 1).findViewById(R.id.notice_list_img);
        assertEquals(View.VISIBLE, picture.getVisibility());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fetched(urls[0]) && fetched(urls[1]);
            }
        });
        // The row loads only the first picture. The second one is fetched only once the viewer
        // dialog opens.
        assertFalse(fetched(urls[2]));

        picture.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
        // The dialog's innermost container holds one child per picture.
        assertEquals(2, ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildCount());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fetched(urls[2]);
            }
        });
    }

    @Test
    public void noNoticesShowsAnEmptyList() throws Exception {
        loginAs("2", "boss", "13800000001");
        final NoticeActivity notices = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return notices.findViewById(R.id.notice_empty).getVisibility() == View.VISIBLE;
            }
        });
        // A count of 0 means the adapter holds nothing but the refresh header.
        rows(notices, R.id.notice_recyclerView, 0);
    }
}
