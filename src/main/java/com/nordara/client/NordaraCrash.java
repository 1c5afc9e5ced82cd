package com.nordara.client;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import org.libsdl.app.SDLActivity;

// Post-mortem delle uscite del processo. Su Android 11+ (API 30) descrive l'ApplicationExitInfo di un'uscita
// (motivo, stato, importance, pss/rss, description, timestamp); su Android 12+ (API 31) copia anche il
// traceInputStream di un crash nativo in un file. Tutto tra try/catch. Usa l'Activity SDL (SDLActivity.getContext()).
public class NordaraCrash {
    // Nomi dei motivi di ApplicationExitInfo; i codici non elencati danno "UNKNOWN".
    private static String reason(int r) {
        switch (r) {
            case ApplicationExitInfo.REASON_EXIT_SELF: return "EXIT_SELF";
            case ApplicationExitInfo.REASON_SIGNALED: return "SIGNALED";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "LOW_MEMORY";
            case ApplicationExitInfo.REASON_CRASH: return "CRASH";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "CRASH_NATIVE";
            case ApplicationExitInfo.REASON_ANR: return "ANR";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "INITIALIZATION_FAILURE";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "EXCESSIVE_RESOURCE_USAGE";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "DEPENDENCY_DIED";
            case ApplicationExitInfo.REASON_OTHER: return "OTHER";
            case ApplicationExitInfo.REASON_FREEZER: return "FREEZER";
            default: return "UNKNOWN";
        }
    }

    // Testo "exit ..." della prima uscita del processo avvenuta a/dopo afterMs; "" se il motivo non è un crash
    // dell'app, null se nessuna uscita trovata (o su API < 30).
    public static String exit(final long afterMs) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;
        try {
            final Activity act = SDLActivity.getContext();
            if (act == null) return null;
            final ActivityManager am = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
            // A null package means this app, pid 0 means any process, and at most the 16 most
            // recent records come back, so an older exit is never seen.
            final List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(null, 0, 16);
            ApplicationExitInfo pick = null;
            for (ApplicationExitInfo e : exits) {
                if (e.getTimestamp() < afterMs) continue; // prima di afterMs: ignora
                // The earliest exit at or after afterMs is kept, not the latest, so the first
                // death after that moment is reported even if others followed.
                if (pick == null || e.getTimestamp() < pick.getTimestamp()) pick = e; // tieni il primo
            }
            if (pick == null) return null;
            final int r = pick.getReason();
            // Motivi che non sono un crash dell'app: non attribuire.
            if (r == ApplicationExitInfo.REASON_PERMISSION_CHANGE || r == ApplicationExitInfo.REASON_USER_REQUESTED
                || r == ApplicationExitInfo.REASON_USER_STOPPED || r == ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE
                || r == ApplicationExitInfo.REASON_PACKAGE_UPDATED) return "";
            return "exit " + reason(pick.getReason()) + " (" + pick.getReason() + "), status "
                + pick.getStatus() + "\nimportance " + pick.getImportance()
                + ", pss " + (pick.getPss() / 1024) + " MB, rss " + (pick.getRss() / 1024) + " MB"
                + "\ndescription " + pick.getDescription() + "\ndied " + pick.getTimestamp() + "\n";
        } catch (Exception ignored) {
            return null;
        }
    }

    // Copia il traceInputStream (backtrace nativo) del primo crash NATIVO avvenuto a/dopo afterMs in "out";
    // true se scritto. Su API < 31 niente backtrace → false.
    public static boolean tombstone(final long afterMs, final String out) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
        try {
            final Activity act = SDLActivity.getContext();
            if (act == null) return false;
            final ActivityManager am = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
            ApplicationExitInfo pick = null;
            for (ApplicationExitInfo e : am.getHistoricalProcessExitReasons(null, 0, 16)) {
                // Filtering here means a later Java crash, which has no tombstone stream, cannot
                // displace an earlier native one.
                if (e.getReason() != ApplicationExitInfo.REASON_CRASH_NATIVE) continue; // backtrace solo da crash nativo
                if (e.getTimestamp() < afterMs) continue; // prima di afterMs: ignora
                if (pick == null || e.getTimestamp() < pick.getTimestamp()) pick = e; // tieni il primo
            }
            if (pick == null) return false;
            try (final InputStream in = pick.getTraceInputStream()) {
                // The stream can be null even for a native crash; returning here leaves out
                // untouched because it is not yet opened.
                if (in == null) return false;
                // If a write fails part way, a partial file remains and the catch returns false.
                try (final FileOutputStream fos = new FileOutputStream(out)) {
                    final byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
                }
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

}
