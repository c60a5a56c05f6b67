package com.galrovik.bdeyes.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TimePicker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galrovik.bdeyes.BackendTestBase;
import com.galrovik.bdeyes.R;
import com.galrovik.bdeyes.receiver.MyScreenOnReceiver;
import com.galrovik.bdeyes.service.MyService;
import com.galrovik.bdeyes.welcome.WelcomeActivity;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 7: SetTimeActivity, MyService and the receivers. */
public class ReportingHoursTest extends BackendTestBase {
    private static final String ALL_WEEK = "周一,周二,周三,周四,周五,周六,周日";
    private static final int[] FIELDS = {R.id.search_input_start_time, R.id.search_input_end_time, R.id.search_input_time_diff,
            R.id.search_input_start_time1, R.id.search_input_end_time1, R.id.search_input_time_diff1, R.id.search_input_select_user};
    private int fixes;

    private static ShadowApplication shadowApp() {
        return shadowOf((Application) app());
    }

    private String[] manager() throws Exception {
        String[] me = register("boss", "13800000001", "secret123");
        storeLogin(me, "2", me[0]);
        return me;
    }

    private void saveSchedule(String[] u, String start, String end, String start1, String end1, String week) throws Exception {
        post("Apptime/settime", "uid", u[0], "tokenid", u[1], "start", start, "end", end, "start1", start1,
                "end1", end1, "week", week);
    }

    /** Opens SetTimeActivity and waits for its load, which ends by starting MyService. */
    private static SetTimeActivity openSetTime() throws Exception {
        SetTimeActivity a = Robolectric.buildActivity(SetTimeActivity.class).setup().get();
        awaitLoad(a);
        return a;
    }

    private static void awaitLoad(final Activity a) throws Exception {
        waitFor(() -> shadowOf(a).peekNextStartedService() != null);
        assertEquals(MyService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
    }

    /** The seven fields: start|end|span|start1|end1|span1|weekdays. */
    private static String fields(Activity a) {
        StringBuilder s = new StringBuilder();
        for (int id : FIELDS) s.append(s.length() == 0 ? "" : "|").append(text(a, id));
        return s.toString();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pickTime(Activity a, int row, int hour, int minute) throws Exception {
        clickLater(a, row);
        TimePicker picker = (TimePicker) dialog().findViewById(R.id.time_picker);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        press(dialog(), true);
    }

    private static void pickWeek(Activity a, int... days) throws Exception {
        clickLater(a, R.id.search_input_select_lay);
        for (int day : days) dialog().getListView().performItemClick(null, day, day);
        press(dialog(), true);
    }

    private static void submitExpecting(Activity a, String toast) throws Exception {
        ShadowToast.reset();
        clickLater(a, R.id.set_time_submit);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void managerLoadsPicksAndSavesHours() throws Exception {
        saveSchedule(manager(), "08:00", "12:00", "", "", ALL_WEEK);
        SetTimeActivity a = openSetTime();
        assertEquals("08:00|12:00||点击选择开始时间|点击选择结束时间||每天", fields(a));
        pickTime(a, R.id.search_input_start_lay, 9, 5);
        pickTime(a, R.id.search_input_end_lay, 17, 30);
        pickTime(a, R.id.search_input_start_lay1, 19, 0);
        pickTime(a, R.id.search_input_end_lay1, 18, 0);
        assertEquals("结束时间不能小于开始时间", ShadowToast.getTextOfLatestToast());
        pickWeek(a, 0, 2);
        assertEquals("09:05|17:30|8小时25分|19:00|点击选择时间||周一,周三", fields(a));

        clickLater(a, R.id.set_time_submit);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && dialog().isShowing());
        assertEquals("时间设置成功，是否关闭此界面", message(dialog()));
        press(dialog(), false); // stays and loads again
        awaitLoad(a);
        assertEquals("09:05|17:30|8小时25分|19:00|点击选择结束时间||周一,周三", fields(a));
    }

    @Test
    public void submitNeedsWeekAndAWholePeriodAndClearEmptiesAll() throws Exception {
        manager();
        SetTimeActivity a = openSetTime();
        submitExpecting(a, "请选择周");
        pickWeek(a, 6);
        submitExpecting(a, "请选择至少一个时间段");
        pickTime(a, R.id.search_input_start_lay, 9, 50); // no span beside a placeholder
        submitExpecting(a, "请选择至少一个时间段");
        pickTime(a, R.id.search_input_end_lay, 10, 5);
        assertEquals("09:50|10:05|0小时15分|点击选择开始时间|点击选择结束时间||周日", fields(a));

        clickLater(a, R.id.top_delete);
        assertEquals("点击选择时间|点击选择时间||点击选择时间|点击选择时间||点击选择周期", fields(a));
        submitExpecting(a, "请选择周");
    }

    @Test
    public void nonManagerIsToldAndCannotEditButSeesHours() throws Exception {
        String[] boss = manager();
        saveSchedule(boss, "08:00", "12:00", "", "", ALL_WEEK);
        storeLogin(join(boss, "worker", "13800000002"), "1", boss[0]);
        SetTimeActivity a = openSetTime();
        assertEquals("08:00|12:00||点击选择开始时间|点击选择结束时间||每天", fields(a));
        assertEquals("您不是管理员，无法进行时间设置", message(ShadowDialog.getShownDialogs().get(0)));
        press(ShadowDialog.getShownDialogs().get(0), true);
        assertEquals(View.GONE, a.findViewById(R.id.top_delete).getVisibility());

        int dialogs = ShadowDialog.getShownDialogs().size();
        ShadowToast.reset();
        for (int id : new int[]{R.id.search_input_start_lay, R.id.search_input_select_lay, R.id.set_time_submit}) {
            Thread.sleep(350);
            tap(a, id);
        }
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(0, ShadowToast.shownToastCount());
        Thread.sleep(350);
        tap(a, R.id.top_back); // the same tap works on a clickable view
        assertTrue(a.isFinishing());
    }

    private void fix(double lat, double lng) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setElapsedRealtimeNanos(120000000000L * ++fixes); // the fixes a minute and more apart
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves the schedule, restarts the service's command and waits until it holds that schedule. */
    private void schedule(ServiceController<MyService> c, String[] me, String start, String end, String start1,
                          String end1, String week) throws Exception {
        saveSchedule(me, start, end, start1, end1, week);
        final MyService s = c.startCommand(0, 1).get();
        final String wanted = start + "|" + start1 + "|" + week;
        waitFor(() -> wanted.equals(field(s, "start") + "|" + field(s, "start1") + "|" + field(s, "week")));
    }

    private static Object field(MyService s, String name) throws Exception {
        Field f = MyService.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(s);
    }

    private String latestLongitude(String[] u) throws Exception {
        JSONObject reply = JSON.parseObject(post("Appposition/realtime", "uid", u[0], "tokenid", u[1], "strings", u[0]));
        return "1".equals(reply.getString("status")) ? reply.getJSONArray("data").getJSONObject(0).getString("longitude") : "";
    }

    @Test
    public void servicePostsFixesOnlyInsideTheSchedule() throws Exception {
        final String[] me = manager();
        shadowApp().grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<MyService> c = Robolectric.buildService(MyService.class).create();
        schedule(c, me, "00:00", "23:59", "", "", ALL_WEEK);
        fix(30.1, 120.1);
        waitFor(() -> "120.1".equals(latestLongitude(me)));

        String today = "周日周一周二周三周四周五周六".substring(2 * Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 2).substring(0, 2);
        schedule(c, me, "00:00", "23:59", "", "", ALL_WEEK.replace(today, "").replace(",,", ","));
        fix(31.0, 121.0);
        String hour = String.format("%02d", (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 12) % 24);
        schedule(c, me, hour + ":00", hour + ":01", "", "", ALL_WEEK);
        fix(32.0, 122.0);
        schedule(c, me, "", "", "00:00", "23:59", ALL_WEEK); // the second period alone
        fix(33.0, 123.0);
        waitFor(() -> "123.0".equals(latestLongitude(me)));
        JSONObject track = JSON.parseObject(post("Appposition/trail", "uid", me[0], "tokenid", me[1], "strings", me[0]));
        assertEquals(2, track.getJSONArray("data").getJSONArray(0).size()); // the fixes outside were not posted
        c.destroy();
    }

    @Test
    public void schedulePeriodsIncludeBothEndsAndNeedBoth() {
        Calendar monday = Calendar.getInstance();
        monday.set(2024, Calendar.MAY, 6, 9, 30);
        assertTrue(MyService.inSchedule("09:30", "12:00", "", "", "周一", monday));
        assertTrue(MyService.inSchedule("08:00", "09:00", "08:00", "09:30", "周三,周一", monday));
        assertFalse(MyService.inSchedule("09:31", "12:00", "", "", "周一", monday));
        assertFalse(MyService.inSchedule("09:00", "", "", "10:00", "周一", monday));
        assertFalse(MyService.inSchedule("09:00", "10:00", "", "", "周二,周六", monday));
    }

    private static boolean screenOnRegistered() {
        for (ShadowApplication.Wrapper w : shadowApp().getRegisteredReceivers()) {
            if (w.getBroadcastReceiver() instanceof MyScreenOnReceiver) return true;
        }
        return false;
    }

    /** Sends the broadcast; checks it started WelcomeActivity (or nothing) and MyService (or nothing). */
    private static void broadcast(String action, boolean welcome, boolean service) {
        ShadowApplication s = shadowApp();
        s.clearNextStartedActivities();
        s.clearStartedServices();
        app().sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        Intent activity = s.getNextStartedActivity(), started = s.getNextStartedService();
        assertEquals(action, welcome ? WelcomeActivity.class.getName() : null, activity == null ? null : activity.getComponent().getClassName());
        assertEquals(action, service ? MyService.class.getName() : null, started == null ? null : started.getComponent().getClassName());
    }

    @Test
    public void receiversStartWelcomeAndService() {
        broadcast(Intent.ACTION_BOOT_COMPLETED, true, true);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION, false, true);
        broadcast(Intent.ACTION_USER_PRESENT, true, true);
    }

    @Test
    public void serviceStopsWithNobodyLoggedInAndHoldsScreenOnReceiverWhileAlive() {
        ServiceController<MyService> c = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertTrue(screenOnRegistered());
        broadcast(Intent.ACTION_SCREEN_ON, true, true);
        c.destroy();
        broadcast(Intent.ACTION_SCREEN_ON, false, false);
    }
}
