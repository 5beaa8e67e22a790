/*
 * Keeps a static stack of activities in the order they registered; the last one added is current,
 * and references are kept to the latest LocalFileActivity, UploadListActivity and HallTabActivity.
 * Activities call add when they are created and removeSelf when they leave, which pops current and
 * makes the entry below it current. removeAll finishes every entry except one that has current's
 * class, and doComplete forwards to current's own doComplete for three activity types. All state
 * is static, so every caller shares it.
 */
package com.calvibex.activity;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class ActivityManager {

    /**
     * Kept in registration order; the end of the list is the most recently added entry.
     */
    private static ArrayList<Activity> activities = new ArrayList<Activity>();
    private static Activity current;

    /**
     * Each newer instance of these types overwrites its reference; only uploadListActivity is ever
     * cleared here, by removeSelf and remove(String).
     */
    private static LocalFileActivity localFileActivity;
    private static UploadListActivity uploadListActivity;
    private static HallTabActivity hallTabActivity;

    /**
     * There is no duplicate check, so adding the same activity twice puts it in the list twice.
     */
    public static void add(Activity activity) {
        activities.add(activity);
        current = activity;

        if (current instanceof LocalFileActivity) {
            localFileActivity = (LocalFileActivity) current;
        } else if (current instanceof UploadListActivity) {
            uploadListActivity = (UploadListActivity) current;
        } else if (current instanceof HallTabActivity) {
            setHallTabActivity((HallTabActivity) current);
        }
    }

    public static Activity getCurrent() {
        return current;
    }

    public static LocalFileActivity getLocalFileActivity() {
        return localFileActivity;
    }

    public static UploadListActivity getUploadListActivity() {
        return uploadListActivity;
    }

    /**
     * Returns the earliest registered UploadbarActivity, or null when there is none.
     */
    public static UploadbarActivity getUploadBarActivity() {
        Activity activity = null;
        Iterator<Activity> iter = activities.iterator();
        while (iter.hasNext()) {
            activity = iter.next();
            if (activity instanceof UploadbarActivity) {
                return (UploadbarActivity) activity;
            }
        }
        return null;
    }

    /**
     * Does nothing unless current is in the list. When the list becomes empty, current is left as
     * it was.
     */
    public static void removeSelf() {
        if (activities.contains(current)) {
            if (current instanceof UploadListActivity) {
                uploadListActivity = null;
            }
            activities.remove(current);
            current.finish();
            // the activity beneath, the last one added, is current again
            if (!activities.isEmpty()) {
                current = activities.get(activities.size() - 1);
            }
        }
    }

    /**
     * Finishes every UploadListActivity and drops it from the list; activityName is not used.
     */
    public static void remove(String activityName) {
        // Finishing and removing run as two passes; removing inside this for-each loop would throw
        // ConcurrentModificationException, so removal uses the iterator below.
        for (Activity activity : activities) {
            if (activity instanceof UploadListActivity) {
                activity.finish();
            }
        }
        Iterator<Activity> iter = activities.iterator();
        while (iter.hasNext()) {
            if (iter.next() instanceof UploadListActivity) {
                iter.remove();
            }
        }
        uploadListActivity = null;
    }

    private static void remove(Activity activity) {
        if (activities.contains(activity)) {
            activities.remove(activity);
        }
    }

    /**
     * Keeps the first entry whose class name equals current's and finishes and removes all the
     * others; current itself is not changed. With [Hall, About, Setting, About] and current About,
     * Hall is removed, the first About is kept, and Setting and the second About are removed,
     * leaving [About].
     */
    public static void removeAll() {
        boolean flag = true;
        if (activities != null) {
            for (int i = 0; i < activities.size(); i++) {
                Activity activity = activities.get(i);
                // The flag spares only one match, so later entries of the same class are still
                // finished.
                if (flag
                        && activity.getClass().getName()
                                .equals(current.getClass().getName())) {
                    flag = false;
                    Log.d(" exit APK ", "this Activity is >>> "
                            + activity.getClass().getName());
                    continue;
                }
                try {
                    Log.d(" exit APK ", " removeActivity is >>> "
                            + activity.getClass().getSimpleName());
                    remove(activity);
                    // the list shrank, so the next entry is now at index i
                    i--;
                    activity.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(" exit APK ", " exception this Activity is >>> "
                            + activity);
                }
            }
        }
    }

    /**
     * Returns false when current is null or is of any other type.
     */
    public static boolean doComplete() {
        Activity activity = getCurrent();
        if (activity instanceof DisplayFileManagerActivity) {
            // DisplayFileManagerActivity is called through the BaseJiekActivity type.
            return ((BaseJiekActivity) activity).doComplete();
        } else if (activity instanceof LocalFileActivity) {
            return ((LocalFileActivity) activity).doComplete();
        } else if (activity instanceof SettingActivity) {
            return ((SettingActivity) activity).doComplete();
        }
        return false;
    }

    private static void setHallTabActivity(HallTabActivity activity) {
        hallTabActivity = activity;
    }

    public static HallTabActivity getHallTabActivity() {
        return hallTabActivity;
    }
}
