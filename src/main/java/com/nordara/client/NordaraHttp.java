package com.nordara.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NordaraHttp {
    // Formato Content-Range di risposta a una richiesta Range (RFC 7233): "bytes <primo>-<ultimo>/<totale>".
    private static final Pattern CONTENT_RANGE = Pattern.compile("^\\s*bytes\\s+(\\d+)-(\\d+)/(\\d+)\\s*$");
    // Risultato del download impacchettato in un long = (codice_http << 8) | esito_locale, con codice_http 0
    // se non è arrivata risposta. Esito locale (byte basso):
    private static final int RESULT_OK = 0;          // scritto, lunghezza corretta, su disco
    private static final int RESULT_RETRY = 1;       // errore transitorio: eccezione, HTTP 5xx/1xx/2xx inatteso, lunghezza finale diversa
    private static final int RESULT_RESTART = 2;     // resume non valido (Content-Range inatteso o 416): ricominciare da zero
    private static final int RESULT_CORRUPT = 3;     // ricevuti più byte della lunghezza attesa
    private static final int RESULT_MISSING = 4;     // risposta 3xx/4xx (tranne 416): errore definitivo
    private static final int RESULT_CANCELLED = 5;   // trasferimento interrotto da cancelAll()
    private static final int RESULT_STORAGE = 6;     // apertura, scrittura o sync del file fallita
    // Generazione dei trasferimenti: cancelAll() la incrementa. Ogni download ha un watchdog che controlla la
    // generazione e chiude la connessione quando cambia, sbloccando una lettura bloccante.
    private static volatile int generation = 0;
    // Invalida all'istante tutti i trasferimenti correnti.
    public static synchronized void cancelAll() { generation++; }

    // Scarica url in path, riprendendo da resumeFrom byte se resumeFrom > 0; expectedLength è la lunghezza attesa del file.
    // Ritorna (codice_http << 8) | esito_locale.
    public static long download(final String url, final String path, final long resumeFrom, final long expectedLength) {
        // This is captured before connecting. A cancelAll() from here on cancels this transfer,
        // while one made earlier does not.
        final int startGeneration = generation;
        // Risorse chiuse nel finally, su tutte le uscite.
        HttpURLConnection con = null;
        InputStream is = null;
        RandomAccessFile raf = null;
        Thread watchdog = null;
        int code = 0; // codice HTTP, 0 finché non arriva una risposta
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setInstanceFollowRedirects(false); // niente redirect automatici
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            con.setUseCaches(false);
            con.setRequestProperty("Accept-Encoding", "identity"); // bytes grezzi: la lunghezza va confrontata con expectedLength
            con.setRequestProperty("User-Agent", "Mozilla/5.0");
            long offs = 0;
            if (resumeFrom > 0) { // riprendi da resumeFrom
                con.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
            }
            final HttpURLConnection watched = con; // chiusa dal watchdog al cambio di generazione
            watchdog = new Thread(new Runnable() {
                @Override public void run() {
                    // With a 200 ms poll, cancelAll() can take up to about that long to close the
                    // connection.
                    try { while (generation == startGeneration) { Thread.sleep(200); } watched.disconnect(); }
                    catch (InterruptedException e) { /* trasferimento finito */ }
                }
            });
            watchdog.setDaemon(true); // non trattiene la chiusura del processo
            watchdog.start();
            code = con.getResponseCode();
            // Checked right after the response arrives, so a cancel during connect never truncates
            // the file.
            if (generation != startGeneration) return (code << 8) | RESULT_CANCELLED; // cancellato prima di scrivere
            if (code == 206) {
                // Il 206 va verificato: il Content-Range deve iniziare all'offset richiesto (resumeFrom) e riferirsi
                // alla lunghezza attesa (expectedLength). Qualunque altra cosa = ricomincia da zero.
                final String cr = con.getHeaderField("Content-Range");
                final Matcher mo = cr != null ? CONTENT_RANGE.matcher(cr) : null;
                if (mo == null || !mo.matches()) return (code << 8) | RESULT_RESTART;
                try {
                    // Only the start and the total are checked. With resumeFrom=1000 and expectedLength=5000 the
                    // header must read "bytes 1000-N/5000" for any N.
                    if (Long.parseLong(mo.group(1)) != resumeFrom || Long.parseLong(mo.group(3)) != expectedLength) return (code << 8) | RESULT_RESTART;
                } catch (NumberFormatException e) { return (code << 8) | RESULT_RESTART; }
                offs = resumeFrom;
            } else if (code == 416) return (code << 8) | RESULT_RESTART; // range non soddisfacibile: ricomincia da zero
            else if (code != 200) return (code << 8) | (code >= 300 && code < 500 ? RESULT_MISSING : RESULT_RETRY);
            // Truncating to offs drops stale bytes past the resume point. On a 200, offs stays 0,
            // so the whole file is rewritten even when a Range was sent.
            try { raf = new RandomAccessFile(path, "rw"); raf.setLength(offs); raf.seek(offs); } catch (final IOException e) { return (code << 8) | RESULT_STORAGE; } // apertura o troncamento del file fallito
            is = con.getInputStream();
            final byte[] buffer = new byte[262144]; // 256KB
            int n = 0;
            while (generation == startGeneration && (n = is.read(buffer)) >= 0) {
                offs += n;
                // The bound is tested before the write, so bytes beyond expectedLength never reach the file.
                if (offs > expectedLength) return (code << 8) | RESULT_CORRUPT; // più byte del previsto
                try { raf.write(buffer, 0, n); } catch (final IOException e) { return (code << 8) | RESULT_STORAGE; } // scrittura fallita
            }
            // Reaching here with n >= 0 means the loop ended on the generation check, not at end
            // of stream.
            if (n >= 0) return (code << 8) | RESULT_CANCELLED; // uscito per cambio di generazione, non per fine dello stream
            // Ok solo se il file si sincronizza su disco e ha la lunghezza attesa.
            try { raf.getFD().sync(); return (code << 8) | (raf.length() == expectedLength ? RESULT_OK : RESULT_RETRY); } catch (final IOException e) { return (code << 8) | RESULT_STORAGE; }
        } catch (Exception e) {
            // A watchdog disconnect makes a blocked read throw. The changed generation turns that
            // exception into cancelled rather than retry.
            return (code << 8) | (generation != startGeneration ? RESULT_CANCELLED : RESULT_RETRY);
        } finally {
            if (watchdog != null) watchdog.interrupt(); // trasferimento concluso: niente watchdog orfano
            if (is != null) try { is.close(); } catch (IOException e) { }
            if (raf != null) try { raf.close(); } catch (IOException e) { }
            if (con != null) con.disconnect();
        }
    }

    // POST di data con il Content-Type dato: codice HTTP della risposta, o 0 se il trasporto fallisce.
    public static int post(final String link, final String contentType, final byte[] data)
    {
        HttpURLConnection con = null;
        try
        {
            con = (HttpURLConnection) new URL(link).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            con.setUseCaches(false);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", "Nordara Client");
            con.setRequestProperty("Content-Type", contentType);
            con.setFixedLengthStreamingMode(data.length); // body già in memoria: niente buffer raddoppiato
            try (OutputStream os = con.getOutputStream())
            {
                os.write(data);
            }
            return con.getResponseCode();
        }
        catch (Exception e)
        {
            // 0 is never a real HTTP status, so callers can tell a transport failure from any
            // server reply.
            return 0; // transport-fail sentinel
        }
        finally
        {
            if (con != null) con.disconnect();
        }
    }

    // GET in memoria: corpo di una risposta 2xx, null se qualunque cosa va storta.
    public static byte[] get(final String link)
    {
        HttpURLConnection con = null;
        try
        {
            con = (HttpURLConnection) new URL(link).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            con.setUseCaches(false);
            con.setRequestProperty("User-Agent", "Mozilla/5.0");
            final int code = con.getResponseCode();
            // A non-2xx status returns null just like a transport error, so callers cannot tell
            // the two apart.
            if (code < 200 || code >= 300) return null;
            try (InputStream is = con.getInputStream())
            {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final byte[] buffer = new byte[16384];
                int n;
                while ((n = is.read(buffer)) > 0) baos.write(buffer, 0, n);
                // The whole body is buffered in memory before it is returned.
                return baos.toByteArray();
            }
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            if (con != null) con.disconnect();
        }
    }
}
