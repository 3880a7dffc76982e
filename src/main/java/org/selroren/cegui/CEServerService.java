package org.selroren.cegui;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import eu.chainfire.libsuperuser.Shell;
import eu.chainfire.libsuperuser.StreamGobbler;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.selroren.cecore;

public class CEServerService extends Service implements View.OnClickListener {
            /**
             * Set in onCreate. The static ActivityOnResume and ActivityOnPause reach the overlay
             * through it.
             */
            static CEServerService instance;
            public static boolean active = false;
            /**
             * Set to true as soon as the first Shell.SU call returns, without checking that call's
             * output.
             */
            public static boolean hasObtainedRootAccess = false;
            public static boolean totalFailure = false;


            public int x = 123;

            /**
             * Returned from onBind, so bound clients can call CEBinder.getService to reach this
             * service directly.
             */
            private final IBinder mBind = new CEBinder();

            LinearLayout layout;
            ImageView celogo;
            WindowManager windowManager;
            ActivityManager mActivityManager;


            Shell.Interactive shell;


            /**
             * Touch state for one drag gesture. ACTION_DOWN resets it, and the following MOVE and
             * UP events of the same gesture read it.
             */
            private int _xDelta;
            private int _yDelta;
            private int startX;
            private int startY;
            private boolean hasMoved;
            private long startTime;


            /**
             * Ignores every line it is given. The flag only tells the output instance apart from
             * the error instance.
             */
            private class MyLineListener implements StreamGobbler.OnLineListener {
                boolean isErrorHandler = false;

                MyLineListener() {
                }

                MyLineListener(boolean error) {
                    isErrorHandler = error;
                }

                public void onLine(String line) {
                }
            }

            MyLineListener myLineListener = new MyLineListener();
            MyLineListener myErrorLineListener = new MyLineListener(true);

            public class CEBinder extends Binder {

                CEServerService getService() {
                    return CEServerService.this;
                }
            }


            /**
             * Animates the logo by posting a 3.5 degree rotation step every 25 ms, about 40 steps
             * a second, or one full turn in roughly 2.6 seconds. The rotation itself runs through
             * rotatorhandler on the thread that created the service, because views must not be
             * changed from this thread. The loop ends when killYourself is set or the logo has
             * been removed.
             */
            public class ThreadRotator extends Thread {
                public Boolean killYourself = false;

                public void run() {

                    while ((killYourself == false) && (celogo!=null)) {
                        rotatorhandler.post(rotatorRunnable);

                        try
                        {
                            sleep(25);
                        }
                        catch (InterruptedException e)
                        {
                            Log.i("CE", "rotator interupted");
                        }
                    }
                }
            }

            public ThreadRotator rotator;



            Handler errorHandler = new Handler();

            /**
             * Runs in the background because Shell.SU.run blocks until the command ends, and the
             * connection attempt waits for the server command to return. As a field, this Thread
             * can be started only once, which onCreate does.
             */
            Thread ceserverthread = new Thread() {
                //starts ceserver
                public void run() {
                    Log.i("CE", "ceserverthread is running");
                    String dataDir = getApplicationInfo().dataDir;
                    String lastchar = dataDir.substring(dataDir.length() - 1);
                    Log.i("CE", "lastchar=" + lastchar);

                    // Makes sure the path has exactly one separator before the binary name; for
                    // example, "/data/x" becomes "/data/x/ceserver".
                    if (lastchar.equals(File.separator) == false) dataDir += File.separatorChar;
                    String ces = dataDir + "ceserver";

                    Log.i("CE", "going to execute " + ces);

                    Shell.SU.run("ls");


                    Log.i("CE","Returned from init test");

                    hasObtainedRootAccess = true;

                    Shell.SU.run(ces);
                    Log.i("CE","Returned from shell");



                    //now connect to the local ceserver
                    if (cecore.CEConnect("127.0.0.1", 1500) == false) {
                        // Posted to a Handler created with the service, because Toast must be
                        // shown from a thread with a Looper, and this worker thread has none.
                        errorHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CEServerService.this, "CEServer failed to launch", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            };

            Handler rotatorhandler = new Handler();
            Runnable rotatorRunnable = new Runnable() {
                @Override
                public void run() {
                    celogo.setRotation(celogo.getRotation() + 3.5f);
                }
            };



            @Override
            public IBinder onBind(Intent intent) {
                Toast.makeText(CEServerService.this, "Service BLAAAAA" ,Toast.LENGTH_LONG).show();

                return mBind;
            }

            /**
             * Builds the floating logo window. TYPE_PHONE keeps it above other apps, and
             * FLAG_NOT_FOCUSABLE lets key input go to the app underneath.
             */
            public void createOverlay() {
                //overlay shit
                mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

                layout = new LinearLayout(this);
                layout.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));

                celogo = new ImageView(this);
                celogo.setImageResource(R.drawable.ic_launcher);
                celogo.setOnClickListener(this);
                celogo.setRotation(0f);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                p.weight = 1;
                celogo.setLayoutParams(p);

                layout.addView(celogo);

                WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,

                        PixelFormat.TRANSLUCENT);

                // With top-left gravity, params.x and params.y are plain offsets from the screen
                // corner, which the drag arithmetic below relies on.
                params.gravity = Gravity.TOP | Gravity.LEFT;
                SharedPreferences prefs = getSharedPreferences("Internal", MODE_PRIVATE);

                // Restores the last saved drag position, or (0, 100) the first time.
                int defaultx = prefs.getInt("LayoutX", 0);
                int defaulty = prefs.getInt("LayoutY", 100);

                params.x = defaultx;
                params.y = defaulty;
                params.alpha = 0.3f;


                // Returning hasMoved decides whether a tap still reaches onClick. While it is
                // false, the view's own handling runs and turns DOWN then UP into a click. Once it
                // is true, the event is consumed, so a drag never opens the GUI.
                celogo.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, final MotionEvent event) {
                        final int X = (int) event.getRawX();
                        final int Y = (int) event.getRawY();
                        Log.i("CE", "x=" + X + " y=" + Y);

                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:
                                WindowManager.LayoutParams lParams = (WindowManager.LayoutParams) layout.getLayoutParams();
                                startX = X;
                                startY = Y;
                                // Stores the finger's offset from the window origin so the window
                                // keeps the same point under the finger. For example, with the
                                // window at x=0 and a finger down at 40, the delta is 40; a move
                                // to 140 puts the window at x=100.
                                _xDelta = X - lParams.x;
                                _yDelta = Y - lParams.y;
                                startTime = System.currentTimeMillis();
                                hasMoved = false;
                                break;

                            case MotionEvent.ACTION_UP:
                                //remember the position of the overlay after it got dragged
                                if (hasMoved) {
                                    WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) layout.getLayoutParams();
                                    SharedPreferences prefs = getSharedPreferences("Internal", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putInt("LayoutX", layoutParams.x);
                                    editor.putInt("LayoutY", layoutParams.y);
                                    // The position is saved only after a drag, so a plain tap does
                                    // not write preferences.
                                    editor.commit();
                                }

                                break;

                            case MotionEvent.ACTION_MOVE:
                                WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) layout.getLayoutParams();

                                layoutParams.x = X - _xDelta;
                                layoutParams.y = Y - _yDelta;
                                windowManager.updateViewLayout(layout, layoutParams);

                                double distance = Math.sqrt(Math.pow(startX - X, 2) + Math.pow(startY - Y, 2));
                                Log.i("CE", "Distance=" + distance);

                                //a long press or a drag further than 10 pixels counts as a move instead of a click
                                if (hasMoved == false)
                                    hasMoved = (System.currentTimeMillis() > startTime + 1000) || (distance > 10);

                                break;
                        }

                        return hasMoved;
                    }
                });

                windowManager.addView(layout, params);

            }

            /**
             * Setting celogo to null also ends any running rotator loop and turns the static
             * visibility hooks into no-ops.
             */
            public void destroyOverlay() {
                if ((celogo != null) && (windowManager != null)) {
                    windowManager.removeView(layout);
                    layout.removeAllViews();
                    celogo = null;
                    layout = null;
                }
            }

            /**
             * Order matters here. The instance is published first for the static hooks, then the
             * overlay is shown, then the server thread starts, and finally the service becomes
             * foreground with a notification whose tap brings MainGui back.
             */
            public void onCreate() {
                instance = this;
                active = true;

                Notification notify = new Notification();
                Log.i("CE", "CE Service");

                boolean showOverlay = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showOverlay", true);

                if (showOverlay)
                    createOverlay();


                ceserverthread.start();
                Log.i("xxx", "BLA");


                Intent mainGuiIntent = new Intent(this, MainGui.class);
                // NEW_TASK is needed to start an activity from a Service context, and SINGLE_TOP
                // reuses a MainGui already at the top instead of stacking a new one.
                mainGuiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pi = PendingIntent.getActivity(this, 0, mainGuiIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification ongoingNotification = new Notification.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("Cheat Engine")
                        .setContentText("Switch to Cheat Engine")
                        .setOngoing(true)
                        .setContentIntent(pi)
                        .build();

                startForeground(206, ongoingNotification);


                Toast.makeText(this, "CEServer launched", Toast.LENGTH_LONG).show();

            }

            public void onDestroy() {
                Log.i("ceservice", "service kill");
                // Removes the overlay window only if it is still present, which is the case when
                // destroyOverlay has not already run.
                if (celogo != null)
                    windowManager.removeView(layout);
                //fugly popup that a service has stopped
                Toast.makeText(this, "Service stopped... fuck...", Toast.LENGTH_LONG).show();
            }

            public void onStart(Intent intent, int startid) {
                Log.i("CE", "service onStart");
            }

            /**
             * Returns the first foreground-importance process that hosts no running service, or
             * null if there is none.
             */
            private ActivityManager.RunningAppProcessInfo getForegroundApp() {
                RunningAppProcessInfo result = null;

                if (mActivityManager == null)
                    mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

                List<ActivityManager.RunningAppProcessInfo> l = mActivityManager.getRunningAppProcesses();
                Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();

                while (i.hasNext()) {
                    RunningAppProcessInfo info = i.next();

                    if ((info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) && (isRunningService(info.processName) == false)) {
                        result = info;
                        break;
                    }
                }

                return result;
            }

            /**
             * Finds the first running task whose base activity's package name equals the process
             * name, and returns that task's top activity. It returns null for a null target or
             * when nothing matches.
             */
            private ComponentName getActivityForApp(ActivityManager.RunningAppProcessInfo target) {
                ComponentName result = null;
                if (target != null) {
                    if (mActivityManager == null)
                        mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

                    List<ActivityManager.RunningTaskInfo> l = mActivityManager.getRunningTasks(9999);
                    Iterator<ActivityManager.RunningTaskInfo> i = l.iterator();

                    while (i.hasNext()) {
                        RunningTaskInfo info = i.next();

                        if (info.baseActivity.getPackageName().equals(target.processName)) {
                            result = info.topActivity;
                            break;
                        }
                    }
                } else return null;

                return result;
            }

            /**
             * True when the given process is still the foreground app and, if an activity is
             * given, that activity is still on top.
             */
            private boolean isStillActive(RunningAppProcessInfo process, ComponentName activity) {
                if (process == null) return false;

                RunningAppProcessInfo currentFg = getForegroundApp();
                ComponentName currentActivity = getActivityForApp(currentFg);

                if ((currentFg != null) && (currentFg.processName.equals(process.processName))) {
                    if ((activity == null) || (currentActivity.compareTo(activity) == 0)) return true;
                }

                Log.i("CE", "isStillActive returns false" +
                        " - CallerProcess: " + process.processName +
                        " CurrentProcess: " + (currentFg == null ? "null" : currentFg.processName) +
                        " CallerActivity:" + (activity == null ? "null" : activity.toString()) +
                        " CurrentActivity: " + (currentActivity == null ? "null" : currentActivity.toString()));

                return false;
            }


            /**
             * A name that appears as the process of any running service counts as a service. Null
             * or empty names are treated as no service.
             */
            private boolean isRunningService(String processname) {
                if ((processname == null) || (processname.isEmpty())) return false;

                if (mActivityManager == null)
                    mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

                RunningServiceInfo service;
                List<ActivityManager.RunningServiceInfo> l = mActivityManager.getRunningServices(9999);
                Iterator<ActivityManager.RunningServiceInfo> i = l.iterator();

                while (i.hasNext()) {
                    service = i.next();
                    if (service.process.equals(processname)) return true;
                }

                return false;
            }


            public void onClick(View view) {
                Log.i("CE", "I got clicked!!!!");

                if (mActivityManager == null)
                    mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

                // Takes the first entry of the running-process list as it comes back, not the
                // result of getForegroundApp, and passes its pid and name to MainGui.
                ActivityManager.RunningAppProcessInfo p = mActivityManager.getRunningAppProcesses().get(0);

                //start animation
                if (rotator != null)
                    rotator.killYourself = true;
                rotator = new ThreadRotator();
                rotator.start();

                Intent intent = new Intent(this, MainGui.class);
                Bundle extras = new Bundle();
                extras.putInt("PID", p.pid);
                extras.putString("ProcessName", p.processName);
                intent.putExtras(extras);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);

                Log.i("CE", p.processName);
            }

            /**
             * Hides the logo and stops the spin while the GUI is in front. It does nothing if
             * there is no service or no overlay.
             */
            public static void ActivityOnResume() {
                if ((instance != null) &&  (instance.celogo != null)) {
                    instance.celogo.setVisibility(View.GONE);

                    //stop the rotation
                    if (instance.rotator != null)
                        instance.rotator.killYourself = true;


                }
            }

            /**
             * Shows the logo again, with its rotation reset, once the GUI leaves the foreground.
             */
            public static void ActivityOnPause() {
                if ((instance != null) && (instance.celogo != null)) {
                    instance.celogo.setVisibility(View.VISIBLE);
                    instance.celogo.setRotation(0);
                }

            }

        }
