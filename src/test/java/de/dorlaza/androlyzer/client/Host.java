package de.dorlaza.androlyzer.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import de.dorlaza.androlyzer.client.database.DatabaseAdapter;
import de.dorlaza.androlyzer.client.service.ApkUploadService;
import de.dorlaza.androlyzer.client.service.QueueManager;
import de.dorlaza.androlyzer.client.ui.ActivityApkUpload;
import de.dorlaza.androlyzer.client.ui.ActivityHome;
import de.dorlaza.androlyzer.client.ui.FragmentAppList;
import de.dorlaza.androlyzer.client.ui.FragmentSourceList;
import de.dorlaza.androlyzer.client.util.AppListAdapter;
import de.dorlaza.androlyzer.client.util.FontCenter;
import de.dorlaza.androlyzer.client.util.NotificationCenter;
import de.dorlaza.androlyzer.client.util.PowerStatusReceiver;
import de.dorlaza.androlyzer.client.util.ProgressManager;
import de.dorlaza.androlyzer.client.util.SourceListAdapter;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dongliu.apk.parser.ApkParser;
import net.dongliu.apk.parser.bean.ApkMeta;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

/**
 * The host's part that Android plays for the app and Robolectric leaves out: installs APK files as packages, runs
 * the services the app starts (one instance per service, created on the first start, destroyed when it stops
 * itself), connects the app's bindings to the running service's binder, keeps the activity stack (started
 * activities are launched, finished ones destroyed) and idles the main looper until the app's threads are done.
 * Tests using it run with {@code @Config(shadows = Host.Bindings.class)}.
 */
public final class Host {
	private static Host current;
	public final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<>();
	private final Map<String, IBinder> binders = new HashMap<>();
	private final Map<String, Integer> lastStartId = new HashMap<>();
	private final Map<ServiceConnection, ComponentName> bindings = new LinkedHashMap<>();
	private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
	/** Intents for activities of other apps (e.g. the package installer): left to the test to look at. */
	public final List<Intent> outside = new ArrayList<>();
	private final Handler main = new Handler(Looper.getMainLooper());
	private int startId;

	/** A fresh app process (the app's singletons from earlier tests are forgotten) on a device charging, battery full. */
	public Host() throws Exception {
		current = this;
		Class<?>[] singletons = { AppListAdapter.class, FragmentAppList.class, DatabaseAdapter.class, ProgressManager.class,
				NotificationCenter.class, FontCenter.class, QueueManager.class, ActivityHome.class, SourceListAdapter.class,
				FragmentSourceList.class, ActivityApkUpload.class, PowerStatusReceiver.class, ApkUploadService.class };
		battery(100, true);
		shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getApplicationInfo().loadIcon(app.getPackageManager()));
		for (Class<?> c : singletons)
			for (Field f : c.getDeclaredFields())
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					f.setAccessible(true);
					f.set(null, f.getType().isPrimitive() ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(f.getType(), 1), 0) : null);
				}
	}

	/** The battery state the device reports (sticky ACTION_BATTERY_CHANGED). */
	public void battery(int percent, boolean charging) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, percent)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, charging ? BatteryManager.BATTERY_PLUGGED_AC : 0));
	}

	/** Installs an APK as the package installer would: name, version, label and permissions from its manifest. */
	public PackageInfo install(File apk) throws Exception {
		ApkMeta meta;
		try (ApkParser f = new ApkParser(apk)) {
			meta = f.getApkMeta();
		}
		PackageInfo pi = new PackageInfo();
		pi.packageName = meta.getPackageName();
		pi.versionCode = meta.getVersionCode().intValue();
		pi.versionName = meta.getVersionName();
		pi.firstInstallTime = pi.lastUpdateTime = System.currentTimeMillis();
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		pi.applicationInfo.sourceDir = pi.applicationInfo.publicSourceDir = apk.getAbsolutePath();
		pi.applicationInfo.nonLocalizedLabel = meta.getLabel();
		pi.requestedPermissions = meta.getUsesPermissions().toArray(new String[0]);
		shadowOf(app.getPackageManager()).installPackage(pi);
		shadowOf(app.getPackageManager()).setApplicationIcon(pi.packageName, app.getPackageManager().getDefaultActivityIcon());
		return pi;
	}

	/** Starts an activity of the app as the launcher or a tap would; the one on top pauses and stops. */
	public Activity launch(Intent intent) throws Exception {
		ActivityController<? extends Activity> top = activities.peek();
		ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
		if (top != null && top.get().getClass().getName().equals(intent.getComponent().getClassName())
				&& (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
			top.pause().newIntent(intent).resume();
			return top.get();
		}
		if (top != null)
			top.pause();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		activities.push(c.setup());
		if (top != null)
			top.stop();
		return c.get();
	}

	/** Starts the app as the launcher does and waits until it is idle; returns the activity shown first. */
	public Activity start() throws Exception {
		Activity first = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		idle();
		return first;
	}

	/** The user comes back from the outside activity started last (e.g. a picker), as Android hands its result over. */
	public void returnFromOutside(int resultCode, Intent data) {
		ActivityController<? extends Activity> top = activities.peek();
		top.pause().stop().restart();
		shadowOf(top.get()).receiveResult(outside.get(outside.size() - 1), resultCode, data);
		top.resume();
	}

	/** The user leaves the app (e.g. Home) while it works on, then comes back to it. */
	public void leaveAndReturn() throws Exception {
		ActivityController<? extends Activity> top = activities.peek();
		top.pause().stop();
		idle();
		if (activities.peek() == top)
			top.restart().resume();
		idle();
	}

	/** The device turns: the activity on top is recreated, as Android does on a configuration change. */
	public void rotate() {
		activities.peek().recreate();
	}

	public Activity top() {
		return activities.peek().get();
	}

	/** Runs what the app started, until its main looper is idle, its threads are done and nothing is left to start. */
	public void idle() throws Exception {
		long end = System.currentTimeMillis() + 300_000;
		// quiet for 15 rounds in a row (about 300 ms): a task handed to a parked pool thread shows no app frame yet
		for (int quiet = 0; quiet < 15; ) {
			boolean busy = step();
			shadowOf(Looper.getMainLooper()).idle();
			busy |= !shadowOf(Looper.getMainLooper()).isIdle();
			for (Thread t : Thread.getAllStackTraces().keySet())
				busy |= t != Thread.currentThread() && working(t);
			quiet = busy ? 0 : quiet + 1;
			if (System.currentTimeMillis() > end) {
				StringBuilder b = new StringBuilder("the app does not become idle:");
				for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
					if (t.getKey() != Thread.currentThread() && working(t.getKey()))
						b.append("\n").append(t.getKey()).append(Arrays.toString(t.getValue()).replace(", ", "\n  "));
				throw new IllegalStateException(b.toString());
			}
			Thread.sleep(busy ? 5 : 20);
		}
	}

	/** A thread runs the app's code (or the backend stand-in's, answering the app), or is just starting. */
	private static boolean working(Thread t) {
		StackTraceElement[] stack = t.getStackTrace();
		if (stack.length == 0)
			return !t.isDaemon() && t.getState() == Thread.State.RUNNABLE;
		for (StackTraceElement e : stack)
			if (e.getMethodName().equals("accept") && e.getClassName().equals("java.net.ServerSocket"))
				return false; // the stand-in waiting for a request
			else if (e.getClassName().startsWith("de.dorlaza.") || e.getClassName().startsWith("server."))
				return true;
		return false;
	}

	/** One round without waiting: starts what the app started, destroys what stopped, launches and finishes activities. */
	public boolean step() throws Exception {
		boolean busy = false;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; busy = true) {
			String name = i.getComponent().getClassName();
			Service s = services.get(name);
			if (s == null) {
				s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create().get();
				services.put(name, s);
				binders.put(name, s.onBind(i));
				for (Map.Entry<ServiceConnection, ComponentName> b : bindings.entrySet())
					connect(b.getKey(), b.getValue());
			}
			lastStartId.put(name, ++startId);
			s.onStartCommand(i, 0, startId);
		}
		for (Service s : new ArrayList<>(services.values())) {
			ShadowService sh = shadowOf(s);
			String name = s.getClass().getName();
			if (sh.isStoppedBySelf() && (sh.getStopSelfId() == 0 || sh.getStopSelfId() == lastStartId.get(name))) {
				services.remove(name);
				s.onDestroy();
				for (Map.Entry<ServiceConnection, ComponentName> b : bindings.entrySet())
					if (b.getValue().getClassName().equals(name) && binders.get(name) != null) {
						ServiceConnection conn = b.getKey();
						ComponentName cn = b.getValue();
						main.post(() -> conn.onServiceDisconnected(cn));
					}
				// as on Android (onBindingDied), a binding dies with the service: only a new bindService connects it again
				bindings.values().removeIf(cn -> cn.getClassName().equals(name));
				binders.remove(name);
				busy = true;
			}
		}
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; busy = true)
			if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName()))
				launch(i);
			else
				outside.add(i);
		ActivityController<? extends Activity> top = activities.peek();
		if (top != null && top.get().isFinishing() && activities.size() > 1) {
			activities.pop().pause().stop().destroy();
			activities.peek().restart().resume();
			busy = true;
		}
		return busy;
	}

	private void connect(ServiceConnection conn, ComponentName cn) {
		IBinder binder = binders.get(cn.getClassName());
		if (services.containsKey(cn.getClassName()) && binder != null)
			main.post(() -> {
				if (bindings.containsKey(conn))
					conn.onServiceConnected(cn, binder);
			});
	}

	/** Bindings as the app makes them (without BIND_AUTO_CREATE): connected when the service runs, until it stops. */
	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class Bindings extends ShadowContextImpl {
		@Implementation
		@Override
		protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
			current.bindings.put(conn, intent.getComponent());
			current.connect(conn, intent.getComponent());
			return true;
		}

		@Implementation
		@Override
		protected void unbindService(ServiceConnection conn) {
			current.bindings.remove(conn);
		}
	}
}
