/*
 * Runs a single screen that previews the camera, pushes it to an RTMP server and, on demand,
 * monitors other live channels in a muted player. Network work (server discovery and channel
 * polling) runs on a one-thread executor, and each result is posted back with runOnUiThread so
 * views and flags change only on the main thread. Streaming needs a ready surface, granted
 * permissions and a successful prepare before preview or startStream. Stop, pause, reconnect and
 * failure paths share the paused, stoppedByUser, everConnected, reconnecting and lastError flags,
 * which the connection callbacks read to pick the status text. Watch mode polls the channel list
 * every three seconds and rebuilds tiles only when that list changes.
 */
package com.zalvinix.broadcaster;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.sources.audio.MicrophoneSource;
import com.pedro.encoder.input.sources.audio.NoAudioSource;
import com.pedro.encoder.input.sources.video.Camera2Source;
import com.pedro.encoder.input.sources.video.NoVideoSource;
import com.pedro.library.rtmp.RtmpStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as both the connection listener handed to RtmpStream and the preview surface callback, so
 * stream events and surface lifecycle events both land here.
 */
public class MainActivity extends AppCompatActivity implements ConnectChecker, SurfaceHolder.Callback {

  /**
   * Matched in onRequestPermissionsResult to recognise the answer to the request made in onCreate.
   */
  private static final int REQUEST_PERMISSIONS = 1;
  /**
   * Preferences file where host, key and title are read and written, and where the role is read.
   */
  private static final String PREFS = "vstream";

  /**
   * Created in onCreate and used for encoder setup, preview and connection; streaming and preview
   * state is always asked of it via isStreaming and isOnPreview rather than kept in a separate
   * flag.
   */
  private RtmpStream rtmpStream;
  private SurfaceView preview;

  private TextView status;
  private EditText hostField;
  private EditText keyField;
  private EditText titleField;
  private Button startBtn;
  private Button pauseBtn;
  private Button stopBtn;
  private Button switchBtn;

  /**
   * Set by surfaceCreated and cleared by surfaceDestroyed; preview can only start while it is
   * true.
   */
  private boolean surfaceReady = false;
  /**
   * Caches a successful encoder setup so prepare configures video and audio only once; it stays
   * false after a failure, so the next call tries again.
   */
  private boolean prepared = false;
  /**
   * True while empty sources stand in for camera and microphone; every stop and failure path
   * clears it after restoring the real sources.
   */
  private boolean paused = false;

  // Watch mode: a tile list of live channels and a small always-muted
  // monitor player, started only on tap. onStop exits watch mode, so a
  // backgrounded activity never holds a decoder.
  private Button watchBtn;
  private PlayerView playerView;
  private ScrollView tileScroll;
  private LinearLayout tileRow;
  private TextView viewerNote;
  private ExoPlayer player;
  private boolean watching = false;
  /**
   * Id of the channel loaded in the monitor player, or null; it drives the tile highlight and the
   * detection of a channel that has ended.
   */
  private String playingId = null;
  private static final long REFRESH_MS = 3000;
  /**
   * Bound to the main looper so refresh runs on the UI thread, while the fetch it starts runs on
   * the executor.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Channel ids in the order last shown; a fresh poll is compared with it to decide whether the
   * tiles must be rebuilt.
   */
  private final java.util.List<String> liveIds = new ArrayList<>();
  // channelId -> {title, viewers}
  private java.util.Map<String, String[]> channelMeta =
      new java.util.HashMap<>();

  /**
   * One worker thread, so a server search and any channel fetches run one after another; a long
   * subnet scan therefore delays the next channel poll.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  // Keep-alive/failure state. Written from the RootEncoder connection callbacks
  // (worker threads), read from the UI thread, so volatile.
  private volatile String lastError = null;
  private volatile boolean everConnected = false;
  private volatile boolean reconnecting = false;

  /**
   * Reschedules itself after each tick, so only removeCallbacks in exitWatchMode ends the chain;
   * each tick just queues one fetch on the executor.
   */
  private final Runnable refresh = new Runnable() {
    @Override public void run() {
      fetchChannels();
      handler.postDelayed(this, REFRESH_MS);
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    preview = findViewById(R.id.preview);
    // Pin the camera preview above the monitor player within this window:
    // media(video) overlay layers sit above the window surface.
    preview.setZOrderMediaOverlay(true);
    status = findViewById(R.id.status);
    channelLabel = findViewById(R.id.channelLabel);
    hostField = findViewById(R.id.host);
    keyField = findViewById(R.id.key);
    titleField = findViewById(R.id.title);
    startBtn = findViewById(R.id.startBtn);
    pauseBtn = findViewById(R.id.pauseBtn);
    stopBtn = findViewById(R.id.stopBtn);
    switchBtn = findViewById(R.id.switchBtn);

    watchBtn = findViewById(R.id.watchBtn);
    findBtn = findViewById(R.id.findBtn);
    findBtn.setOnClickListener(v -> findServer(false));
    playerView = findViewById(R.id.player);
    tileScroll = findViewById(R.id.tileScroll);
    tileRow = findViewById(R.id.tileRow);
    viewerNote = findViewById(R.id.viewerNote);
    stage = findViewById(R.id.stage);
    panel = findViewById(R.id.panel);
    liveControls = findViewById(R.id.liveControls);
    orientationHint = findViewById(R.id.orientationHint);

    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    // The stream key has no default; it is only filled from saved settings.
    hostField.setText(prefs.getString("host", "10.158.91.70"));
    keyField.setText(prefs.getString("key", ""));
    // The label is built from the key field, so it must run after the key has been filled in.
    updateChannelLabel();
    // The title is appended to the stream URL when streaming starts.
    titleField.setText(prefs.getString("title", ""));

    // The activity is passed twice: once as the context and once as the ConnectChecker that
    // receives connection callbacks.
    rtmpStream = new RtmpStream(this, this);
    // Survive transient drops and server restarts: up to 20 reconnect attempts.
    rtmpStream.getStreamClient().setReTries(20);
    // Registered after rtmpStream exists, because surfaceCreated calls startPreviewIfPossible,
    // which uses it.
    preview.getHolder().addCallback(this);

    // Portrait hides the stage; landscape shows it beside the side panel
    // (see applyOrientation).
    applyOrientation(getResources().getConfiguration().orientation);

    // Look for the server on launch: remembered host -> public server -> LAN.
    findServer(true);

    startBtn.setOnClickListener(v -> startStreaming());
    pauseBtn.setOnClickListener(v -> {
      if (paused) resumeStreaming(); else pauseStreaming();
    });
    stopBtn.setOnClickListener(v -> stopStreaming());
    switchBtn.setOnClickListener(v -> switchCamera());
    findViewById(R.id.homeBtn).setOnClickListener(v -> goHome());
    findViewById(R.id.settingsBtn).setOnClickListener(v ->
        startActivity(new android.content.Intent(this, SettingsActivity.class)));
    // System Back behaves like the Home button.
    getOnBackPressedDispatcher().addCallback(this,
        new androidx.activity.OnBackPressedCallback(true) {
          @Override public void handleOnBackPressed() { goHome(); }
        });
    watchBtn.setOnClickListener(v -> {
      if (watching) exitWatchMode(); else enterWatchMode();
    });

    // Only camera and microphone decide this branch; hasPermissions does not check the
    // notification permission.
    if (!hasPermissions()) {
      // On Android 13+ the notification permission is requested along with them.
      ActivityCompat.requestPermissions(this, permissionsToRequest(),
          REQUEST_PERMISSIONS);
      setStatus("Allow camera and microphone");
    } else {
      setStatus("Ready");
    }
    // Runs last, because it reads rtmpStream and findBtn, both of which are set up above.
    updateButtons();
  }

  /**
   * The notification permission is requested only on API 33 and later; refusing it does not block
   * streaming, since hasPermissions ignores it.
   */
  private String[] permissionsToRequest() {
    if (android.os.Build.VERSION.SDK_INT >= 33) {
      return new String[]{
          Manifest.permission.CAMERA,
          Manifest.permission.RECORD_AUDIO,
          Manifest.permission.POST_NOTIFICATIONS
      };
    }
    return new String[]{
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO
    };
  }
  /**
   * These views are declared here but, like the fields above, are assigned in onCreate before
   * anything reads them.
   */
  private Button findBtn;
  private FrameLayout stage;
  private ScrollView panel;
  private View liveControls;
  private TextView orientationHint;
  private TextView channelLabel;

  /** Portrait: stage and live controls hidden, rotation hint shown. */
  private void applyOrientation(int orientation) {
    boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;
    if (portrait && watching) exitWatchMode(); // the viewer lives on the hidden stage
    stage.setVisibility(portrait ? View.GONE : View.VISIBLE);
    liveControls.setVisibility(portrait ? View.GONE : View.VISIBLE);
    orientationHint.setVisibility(portrait ? View.VISIBLE : View.GONE);
    // Side panel in landscape, stacked full-width in portrait.
    ViewGroup.LayoutParams lp = panel.getLayoutParams();
    // Landscape gives the panel a fixed width; for example, at a density of 2.0 it is 600 px wide,
    // leaving the rest of the row to the stage.
    lp.width = portrait ? ViewGroup.LayoutParams.MATCH_PARENT : dp(300);
    panel.setLayoutParams(lp);
  }

  /**
   * Receives rotations that are delivered to the running activity instead of recreating it, and
   * re-applies the portrait or landscape layout.
   */
  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    applyOrientation(newConfig.orientation);
  }

  /** Broadcasting sticks to landscape; viewing follows the device rotation. */
  private void lockLandscape(boolean lock) {
    // Guard: also reached from onDestroy via stopKeepAliveService().
    if (isFinishing() || isDestroyed()) return;
    // SENSOR_LANDSCAPE still allows both landscape directions; UNSPECIFIED hands the choice back
    // to the system.
    setRequestedOrientation(lock
        ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }

  @Override protected void onResume() {
    super.onResume();
    // Pick up host and key saved elsewhere (e.g. Settings), but not while streaming.
    if (!rtmpStream.isStreaming()) {
      SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
      // The current field text is the fallback, so a key missing from the preferences leaves the
      // field unchanged.
      hostField.setText(p.getString("host", hostField.getText().toString()));
      keyField.setText(p.getString("key", keyField.getText().toString()));
      updateChannelLabel();
    }
  }

  private void updateChannelLabel() {
    String id = ownChannelId();
    // A GUEST role gets its own explanation of why no channel is shown; any other role, or none,
    // gets the generic hint.
    String role = getSharedPreferences(PREFS, MODE_PRIVATE).getString("role", "");
    String none = "GUEST".equals(role)
        ? "Guest accounts can chat but not broadcast - create a registered account in Settings"
        : "No channel yet - open Settings";
    // ownChannelId is empty only when the key field is empty; for example, the key "abc?token=1"
    // shows "Your channel: abc".
    channelLabel.setText(id.isEmpty() ? none : "Your channel: " + id);
  }

  private int dp(int value) {
    // Converts dp to pixels, rounding to the nearest pixel; for example, 84 dp at a density of
    // 2.625 is 220.5 and becomes 221.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private boolean hasPermissions() {
    return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        == PackageManager.PERMISSION_GRANTED
        && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // When the grant arrives after the surface already exists, the preview starts here; otherwise
    // surfaceCreated starts it later.
    if (requestCode == REQUEST_PERMISSIONS) {
      if (hasPermissions()) {
        setStatus("Ready");
        startPreviewIfPossible();
      } else {
        setStatus("Camera and microphone permission needed");
      }
    }
  }

  private boolean prepare() {
    if (prepared) return true;
    try {
      // Video (1280x720 at 2.5 Mbps) is prepared first; because of &&, a video failure skips audio
      // (44100 Hz at 128 kbps) and leaves prepared false.
      prepared = rtmpStream.prepareVideo(1280, 720, 2500000)
          && rtmpStream.prepareAudio(44100, true, 128000);
    } catch (IllegalArgumentException e) {
      prepared = false;
    }
    return prepared;
  }

  private void startPreviewIfPossible() {
    // The isOnPreview check keeps a second surface or permission event from starting the preview
    // twice.
    if (surfaceReady && hasPermissions() && !rtmpStream.isOnPreview()) {
      if (prepare()) {
        rtmpStream.startPreview(preview);
      } else {
        setStatus("This phone cannot encode 1280x720");
      }
    }
  }

  private void startStreaming() {
    String host = hostField.getText().toString().trim();
    String key = keyField.getText().toString().trim();
    // Both fields are trimmed first, so whitespace-only input counts as empty.
    if (host.isEmpty() || key.isEmpty()) {
      setStatus("Enter the server address and stream key");
      return;
    }
    if (!hasPermissions()) {
      setStatus("Camera and microphone permission needed");
      return;
    }
    if (!prepare()) {
      setStatus("This phone cannot encode 1280x720");
      return;
    }
    // Host, key and title are saved only once validation and prepare have passed, so a failed
    // start leaves the stored settings untouched.
    getSharedPreferences(PREFS, MODE_PRIVATE).edit()
        .putString("host", host)
        .putString("key", key)
        .putString("title",
            titleField.getText().toString().trim())
        .apply();
    if (!rtmpStream.isOnPreview()) {
      rtmpStream.startPreview(preview);
    }
    // All failure and reconnect flags are reset before startStream, so callbacks from this attempt
    // never see state left by an earlier session.
    lastError = null;
    stoppedByUser = false;
    paused = false;
    setStatus("Connecting...");
    everConnected = false;
    reconnecting = false;
    // The foreground service starts before the connection so the broadcast survives being
    // backgrounded right away.
    startKeepAliveService(key);
    lockLandscape(true);
    rtmpStream.startStream("rtmp://" + host + ":1935/live/" + key + titleQuery(key));
    updateButtons();
  }

  /** Pause keeps the RTMP session alive but swaps camera and microphone
   *  for empty sources. */
  private void pauseStreaming() {
    // Pausing has no effect when not streaming or already paused, so repeated taps cannot stack
    // source swaps.
    if (!rtmpStream.isStreaming() || paused) return;
    try {
      rtmpStream.changeVideoSource(new NoVideoSource());
      rtmpStream.changeAudioSource(new NoAudioSource());
      paused = true;
      setStatus("PAUSED (viewers see a black screen)");
    } catch (RuntimeException e) {
      setStatus("Cannot pause: " + e.getMessage());
    }
    updateButtons();
  }

  private void resumeStreaming() {
    if (!paused) return;
    try {
      // restoreSources clears paused itself, so this path only needs to update the status.
      restoreSources();
      setStatus("LIVE");
    } catch (RuntimeException e) {
      setStatus("Cannot resume: " + e.getMessage());
    }
    updateButtons();
  }

  /**
   * Set by Stop and cleared by Start; while it is set, onConnectionFailed does not retry and
   * onDisconnect leaves the status alone.
   */
  private volatile boolean stoppedByUser = false;

  private void stopStreaming() {
    // The flag is set before stopStream, so the disconnect callback that the stop triggers sees a
    // user stop and keeps the "Stopped" status.
    stoppedByUser = true;
    reconnecting = false;
    stopKeepAliveService();
    if (rtmpStream.isStreaming()) rtmpStream.stopStream();
    // Stopped while paused: put the camera and microphone back.
    try {
      if (paused) restoreSources();
    } catch (RuntimeException ignored) {
    }
    paused = false;
    setStatus("Stopped");
    updateButtons();
  }

  /** Front/back toggle, also while live. */
  private void switchCamera() {
    // While paused the video source is a NoVideoSource, so there is no camera to switch.
    if (paused) return;
    try {
      com.pedro.encoder.input.sources.video.VideoSource src = rtmpStream.getVideoSource();
      if (src instanceof Camera2Source) ((Camera2Source) src).switchCamera();
      else setStatus("Camera is not active");
    } catch (RuntimeException e) {
      setStatus("Cannot switch camera: " + e.getMessage());
    }
  }

  /** Restores camera + microphone after a pause. */
  private void restoreSources() {
    // A fresh camera source is built each time, using the application context rather than the
    // activity.
    rtmpStream.changeVideoSource(new Camera2Source(getApplicationContext()));
    rtmpStream.changeAudioSource(new MicrophoneSource());
    paused = false;
  }

  /** The title as a URL-encoded query parameter of the stream URL, cut to
   *  40 characters. */
  private String titleQuery(String key) {
    String title = titleField.getText().toString().trim();
    // No title means no query part at all, so the URL ends at the key.
    if (title.isEmpty()) return "";
    // Longer titles are truncated; for example, a 45-character title keeps its first 40
    // characters.
    if (title.length() > 40) title = title.substring(0, 40);
    try {
      // The separator depends on whether the key already has a query; for example, key "abc?x=1"
      // with title "Hi there" yields "&title=Hi+there".
      return (key.contains("?") ? "&" : "?") + "title=" +
          URLEncoder.encode(title, "UTF-8");
    } catch (java.io.UnsupportedEncodingException e) {
      return "";
    }
  }

  // ---- Keep-alive service -------------------------------------------------
  // A foreground service keeps the broadcast going while the app is not in view.

  private void startKeepAliveService(String key) {
    String label;
    int q = key.indexOf('?');
    // Only a key with text before a '?' yields its own label; for example, "abc?t=1" gives "abc",
    // while "abc" or "?t=1" both give "stream".
    if (q > 0) label = key.substring(0, q);
    else label = "stream";
    android.content.Intent i = new android.content.Intent(this, StreamService.class);
    i.putExtra("label", label);
    // ContextCompat chooses the foreground-start call that suits the running API level.
    ContextCompat.startForegroundService(this, i);
  }

  /**
   * Shared by stop, connection failure, auth error and onDestroy; it also releases the landscape
   * lock set by startStreaming.
   */
  private void stopKeepAliveService() {
    stopService(new android.content.Intent(this, StreamService.class));
    lockLandscape(false);
  }

  /** Leaving while live stops the broadcast, so it asks first. */
  private void goHome() {
    if (rtmpStream.isStreaming()) {
      // The dialog only appears while streaming; "Stay live" closes it and does nothing else.
      new androidx.appcompat.app.AlertDialog.Builder(this)
          .setTitle("You are live")
          .setMessage("Going Home will stop your broadcast.")
          .setNegativeButton("Stay live", null)
          .setPositiveButton("Stop and go Home", (d, w) -> {
            stopStreaming();
            openHome();
          })
          .show();
    } else {
      openHome();
    }
  }

  private void openHome() {
    android.content.Intent i = new android.content.Intent(this, HomeActivity.class);
    // CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity in the task instead of stacking a
    // new copy.
    i.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP |
        android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(i);
    // Finishing leads to onDestroy, which stops any stream and preview still running.
    finish();
  }

  private void updateButtons() {
    // Button states are derived from the stream itself, so calling this after any state change
    // keeps them consistent.
    boolean streaming = rtmpStream.isStreaming();
    startBtn.setEnabled(!streaming);
    pauseBtn.setEnabled(streaming);
    pauseBtn.setText(paused ? "Resume" : "Pause");
    stopBtn.setEnabled(streaming);
    switchBtn.setEnabled(!paused);
    titleField.setEnabled(!streaming); // frozen once the stream URL is built
    // Searching is not allowed while live, and a second search is blocked while one is already
    // running.
    findBtn.setEnabled(!streaming && !searching);
  }

  private void setStatus(String text) {
    status.setText(text);
  }

  // ---- Server auto-discovery ----------------------------------------------
  // Order: remembered host -> public server -> the wlan /24 (.1 to .254).
  // Candidate = raw-socket probe of the right port (443 for a domain, 8080 for
  // a bare IP), then only a /channels response listing "channels" is accepted.

  private boolean isServer(String host, int timeoutMs) {
    // A raw TCP connect with the caller's timeout rejects dead addresses cheaply before any HTTP
    // request is made.
    try (java.net.Socket s = new java.net.Socket()) {
      s.connect(new java.net.InetSocketAddress(host,
          Api.isDomain(host) ? 443 : 8080), timeoutMs);
    } catch (IOException e) {
      return false;
    }
    java.net.HttpURLConnection c = null;
    try {
      c = (java.net.HttpURLConnection)
          new java.net.URL(Api.base(host) + "/channels").openConnection();
      c.setConnectTimeout(timeoutMs);
      // The connect timeout follows the caller, but the read timeout is fixed at 1500 ms for every
      // probe.
      c.setReadTimeout(1500);
      if (c.getResponseCode() != 200) return false;
      BufferedReader r = new BufferedReader(new InputStreamReader(
          c.getInputStream(), StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      String line;
      while ((line = r.readLine()) != null && sb.length() < 4096) sb.append(line);
      r.close();
      // Only a plain text match for the quoted key "channels" is done here; the JSON is not
      // parsed.
      return sb.toString().contains("\"channels\"");
    } catch (Exception e) {
      return false;
    } finally {
      // Disconnects on every exit path, including the early non-200 return.
      if (c != null) c.disconnect();
    }
  }

  /** The wlan interface's /24 base ("192.168.1."), or null. */
  private String localSubnetBase() {
    try {
      for (NetworkInterface ni :
          Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!ni.isUp() || ni.isLoopback()) continue;
        if (!ni.getName().startsWith("wlan")) continue; // skip hotspot/rmnet/tun
        for (InetAddress a : Collections.list(ni.getInetAddresses())) {
          if (a instanceof Inet4Address) {
            // Only the first IPv4 address of the first wlan interface that is up counts.
            String ip = a.getHostAddress();
            return ip.substring(0, ip.lastIndexOf('.') + 1);
          }
        }
      }
    } catch (Exception ignored) {
    }
    return null;
  }

  /** Parallel scan of the local subnet's /24 for a server. */
  private String scanSubnet() {
    String base = localSubnetBase();
    if (base == null) return null;

    // 254 probes share 48 threads, so they run in roughly six waves of 400 ms connect attempts.
    ExecutorService pool = Executors.newFixedThreadPool(48);
    java.util.List<java.util.concurrent.Future<String>> futures = new ArrayList<>();
    for (int i = 1; i <= 254; i++) {
      final String host = base + i;
      futures.add(pool.submit(() -> isServer(host, 400) ? host : null));
    }
    String found = null;
    // The futures are awaited in address order, so the lowest matching address wins even if a
    // higher one answers first.
    for (java.util.concurrent.Future<String> f : futures) {
      try {
        String r = f.get();
        if (r != null) {
          found = r;
          break;
        }
      } catch (Exception ignored) {
      }
    }
    // Stops any probes still running once a result has been chosen or every future has been
    // checked.
    pool.shutdownNow();
    return found;
  }

  // Dedup: findBtn + onCreate may both trigger find simultaneously.
  private volatile boolean searching = false;

  private void findServer(boolean onLaunch) {
    if (searching) return;
    // The flag is set and cleared on the UI thread; serverSearchDone clears it whatever the
    // outcome.
    searching = true;
    // The host is read on the UI thread before the background task starts, because the worker must
    // not touch views.
    final String saved = hostField.getText().toString().trim();
    setStatus(onLaunch ? "Checking server..." : "Searching for the server...");
    updateButtons();
    executor.execute(() -> {
      // Remembered host -> public server -> subnet scan.
      String found = null;
      // Timeouts shrink as the candidates widen: 1000 ms for the saved host, 5000 ms for the
      // public server, and 400 ms per LAN address.
      if (!saved.isEmpty() && isServer(saved, 1000)) found = saved;
      if (found == null && isServer("broadcast-server.example", 5000)) found = "broadcast-server.example";
      if (found == null) found = scanSubnet();

      final String result = found;
      runOnUiThread(() -> serverSearchDone(result, saved));
    });
  }

  private void serverSearchDone(String result, String saved) {
    // Cleared before the teardown check, so the flag is never left set after a search ends.
    searching = false;
    if (isFinishing() || isDestroyed()) return; // activity torn down mid-search
    if (result != null) {
      // The preferences are written only when a different host was found; an unchanged host just
      // reports "Server OK".
      if (!result.equals(saved)) {
        hostField.setText(result);
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putString("host", result).apply();
        setStatus("Server found");
      } else {
        setStatus("Server OK");
      }
    } else {
      setStatus("Cannot reach broadcast-server.example - check the internet connection");
    }
    updateButtons();
  }

  // ---- Watch mode: channel tiles + monitor popup --------------------------

  private void enterWatchMode() {
    // The guard keeps a second call from creating a second player and a second refresh chain.
    if (watching) return;
    watching = true;
    // Camera preview becomes a small top-right monitor popup.
    android.widget.FrameLayout.LayoutParams lp =
        (android.widget.FrameLayout.LayoutParams) preview.getLayoutParams();
    // 150 by 84 dp keeps the monitor close to a 16:9 shape.
    lp.width = dp(150);
    lp.height = dp(84);
    lp.gravity = android.view.Gravity.TOP | android.view.Gravity.END;
    lp.setMargins(0, dp(4), 0, 0);
    preview.setLayoutParams(lp);
    tileScroll.setVisibility(View.VISIBLE);
    viewerNote.setVisibility(View.VISIBLE);
    viewerNote.setText("Loading channels...");
    watchBtn.setText("Close viewer");

    // A new player is built on each entry; exitWatchMode releases it, so no instance outlives
    // watch mode.
    player = new ExoPlayer.Builder(this).build();
    player.setVolume(0f); // watching is always silent
    player.addListener(new Player.Listener() {
      @Override public void onPlayerError(PlaybackException error) {
        viewerNote.setText("Playback error: " + error.getErrorCodeName());
      }
    });
    playerView.setPlayer(player);
    playerView.setUseController(false);

    // Posting (rather than calling fetchChannels) keeps the first fetch on the same
    // self-rescheduling path as the later ones.
    handler.post(refresh); // polls immediately, then every REFRESH_MS
  }

  private void exitWatchMode() {
    if (!watching) return;
    watching = false;
    // The refresh chain is removed first; a fetch already in flight is then dropped by the
    // watching check in showChannels.
    handler.removeCallbacks(refresh);
    // The player is detached from its view before it is released.
    playerView.setPlayer(null);
    if (player != null) {
      player.release();
      player = null;
    }
    playingId = null;
    playerView.setVisibility(View.GONE);
    tileScroll.setVisibility(View.GONE);
    viewerNote.setVisibility(View.GONE);
    tileRow.removeAllViews(); // rebuilt from scratch on next entry
    liveIds.clear();
    // Popup back to filling the screen: the preview stays attached all along.
    android.widget.FrameLayout.LayoutParams lp =
        (android.widget.FrameLayout.LayoutParams) preview.getLayoutParams();
    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
    lp.gravity = android.view.Gravity.NO_GRAVITY;
    lp.setMargins(0, 0, 0, 0);
    preview.setLayoutParams(lp);
    watchBtn.setText("Watch channels");
  }

  private String ownChannelId() {
    String key = keyField.getText().toString().trim();
    int q = key.indexOf('?');
    // Example: key "abc?token=1" gives "abc"; a key with no '?' or one that starts with '?' is
    // returned whole.
    return q > 0 ? key.substring(0, q) : key;
  }

  private void playChannel(String channelId) {
    String host = hostField.getText().toString().trim();
    // Tile taps have no effect when the host is empty or when the player is gone after watch mode
    // ended.
    if (host.isEmpty() || player == null) return;
    playingId = channelId;
    player.setVolume(0f); // monitor is silent
    // Setting a new media item replaces whatever was playing, so tapping another tile switches the
    // monitor to it.
    player.setMediaItem(MediaItem.fromUri(
        Api.hls(host) + "/live/" + channelId + "/index.m3u8"));
    player.prepare();
    player.play();
    playerView.setVisibility(View.VISIBLE);
    viewerNote.setText("Monitoring " + channelId + " (silent)");
    updateTileHighlight();
  }

  private void rebuildTiles() {
    tileRow.removeAllViews();
    String own = ownChannelId();
    for (String id : liveIds) {
      TextView tile = new TextView(this);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, dp(84));
      lp.setMargins(dp(4), dp(4), dp(4), dp(4));
      tile.setLayoutParams(lp);
      tile.setGravity(Gravity.CENTER);
      tile.setTextColor(Color.WHITE);
      tile.setTextSize(13);
      // The tag holds the channel id, which updateTileTexts and updateTileHighlight later use to
      // find the tile's channel.
      tile.setTag(id);
      tile.setText(labelFor(id, own));
      tile.setOnClickListener(v -> playChannel(id));
      tileRow.addView(tile);
    }
    updateTileHighlight();
  }

  private String labelFor(String id, String own) {
    String[] m = channelMeta.get(id);
    String title = m != null ? m[0] : "";
    String viewers = m != null ? m[1] : "0";
    // Example: title "Cooking", id "abc", viewers "3", own "abc" gives "Cooking\nabc  ● LIVE\n3
    // watching  (you)"; with no metadata it shows "abc  ● LIVE\n0 watching".
    return (title.isEmpty() ? "" : title + "\n") + id + "  \u25cf LIVE\n"
        + viewers + " watching" + (id.equals(own) ? "  (you)" : "");
  }

  /** Refreshes titles and viewer counts in place; tiles are only rebuilt
   *  when the set of channels changes. */
  private void updateTileTexts() {
    String own = ownChannelId();
    for (int i = 0; i < tileRow.getChildCount(); i++) {
      android.view.View child = tileRow.getChildAt(i);
      Object tag = child.getTag();
      // Only TextViews tagged with a String id are relabelled; any other child is skipped.
      if (tag instanceof String && child instanceof TextView) {
        ((TextView) child).setText(labelFor((String) tag, own));
      }
    }
  }

  private void updateTileHighlight() {
    for (int i = 0; i < tileRow.getChildCount(); i++) {
      View tile = tileRow.getChildAt(i);
      // A tile is selected when its tag equals playingId; with playingId null, no tile is
      // selected.
      boolean sel = tile.getTag() != null && tile.getTag().equals(playingId);
      tile.setBackgroundColor(sel ? 0xFF1976D2 : 0xFF455A64);
    }
  }

  private void fetchChannels() {
    String host = hostField.getText().toString().trim();
    // With no host the poll stops right here, though the refresh chain keeps rescheduling itself.
    if (host.isEmpty()) {
      viewerNote.setText("Enter the server address");
      return;
    }
    executor.execute(() -> {
      List<String> found = new ArrayList<>();
      java.util.Map<String, String[]> meta = new java.util.HashMap<>();
      String error = null;
      try {
        HttpURLConnection c = (HttpURLConnection)
            new URL(Api.base(host) + "/channels").openConnection();
        c.setConnectTimeout(2500);
        c.setReadTimeout(2500);
        try {
          int code = c.getResponseCode();
          // A non-200 reply is turned into an exception, so it reaches the same error path as
          // network failures.
          if (code != 200) throw new IOException("HTTP " + code);
          BufferedReader r = new BufferedReader(new InputStreamReader(
              c.getInputStream(), StandardCharsets.UTF_8));
          StringBuilder sb = new StringBuilder();
          String line;
          while ((line = r.readLine()) != null) sb.append(line);
          r.close();
          // A missing "channels" array throws and is reported as an error for the whole poll.
          JSONArray arr = new JSONObject(sb.toString()).getJSONArray("channels");
          for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            // channelId is required and a missing one fails the whole poll; title and viewers fall
            // back to "" and 0.
            String id = o.getString("channelId");
            found.add(id);
            meta.put(id, new String[] {
                o.optString("title", ""), String.valueOf(o.optInt("viewers", 0))
            });
          }
        } finally {
          c.disconnect();
        }
      } catch (Exception e) {
        // Some exceptions carry no message, so the class name is shown instead.
        error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
      }
      final String err = error;
      runOnUiThread(() -> showChannels(found, err, meta));
    });
  }

  private void showChannels(List<String> live, String err,
                            java.util.Map<String, String[]> meta) {
    // The metadata is replaced before the watching check, so labelFor uses the newest poll even
    // when the result is then discarded.
    this.channelMeta = meta;
    if (isFinishing() || isDestroyed()) return;
    if (!watching) return; // results arriving after exit
    if (err != null) {
      // On error the tiles are cleared, so the next successful poll always rebuilds them.
      liveIds.clear();
      tileRow.removeAllViews();
      viewerNote.setText("Cannot reach server: " +
          Mask.ips(err) + " (tap Find server)");
      return;
    }

    // List equality depends on order, so the same channels arriving in a new order still trigger a
    // rebuild.
    if (!live.equals(liveIds)) {
      liveIds.clear();
      liveIds.addAll(live);
      rebuildTiles();
    }
    updateTileTexts();
    if (playingId == null) {
      viewerNote.setText(liveIds.isEmpty() ? "No live channels"
          : liveIds.size() + " live - tap a tile to monitor it");
    } else if (!liveIds.contains(playingId)) {
      if (player != null) player.stop();
      playerView.setVisibility(View.GONE);
      viewerNote.setText(playingId + " has ended");
      playingId = null;
      updateTileHighlight();
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // Together with onRequestPermissionsResult, this is one of the two places that can start the
    // preview.
    surfaceReady = true;
    startPreviewIfPossible();
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    surfaceReady = false;
    // The preview is stopped whenever the surface goes away; the next surfaceCreated starts it
    // again.
    if (rtmpStream.isOnPreview()) rtmpStream.stopPreview();
  }

  // ---- RTMP connection callbacks -----------------------------------------
  // onDisconnect changes the status only when no reconnect is in flight and
  // no terminal error was reported; lastError is set only on a terminal failure.

  @Override
  public void onConnectionStarted(String url) {
  }

  @Override
  public void onConnectionSuccess() {
    // These flags are written on the callback thread before the UI update is posted; both are
    // volatile for that reason.
    everConnected = true;
    reconnecting = false;
    runOnUiThread(() -> {
      setStatus("LIVE");
      updateButtons();
    });
  }

  @Override
  public void onConnectionFailed(String reason) {
    runOnUiThread(() -> {
      // Drop after a successful connect that the user did not cause: retry.
      if (everConnected && !stoppedByUser
          && rtmpStream.getStreamClient().reTry(5000L, reason, null)) {
        reconnecting = true;
        setStatus("Reconnecting... (" + Mask.ips(reason) + ")");
        return;
      }
      reconnecting = false;
      stopKeepAliveService();
      // Setting lastError keeps the later onDisconnect from overwriting the failure message with
      // "Disconnected".
      lastError = reason; // terminal: first connect failed, or retries exhausted
      Log.e("Broadcaster", "Connection failed: " + reason);
      if (rtmpStream.isStreaming()) rtmpStream.stopStream();
      // Leave no paused state behind.
      try {
        if (paused) restoreSources();
      } catch (RuntimeException ignored) {
      }
      paused = false;
      setStatus("Connection failed: " + Mask.ips(reason));
      updateButtons();
    });
  }

  @Override
  public void onNewBitrate(long bitrate) {
  }

  @Override
  public void onDisconnect() {
    runOnUiThread(() -> {
      // The status changes only for an unexplained drop; a user stop, a terminal failure or a
      // running reconnect each keep their own message.
      if (!stoppedByUser && lastError == null && !reconnecting) {
        setStatus("Disconnected");
      }
      updateButtons();
    });
  }

  @Override
  public void onAuthError() {
    runOnUiThread(() -> {
      // The "auth" marker makes onDisconnect leave the rejection message in place.
      lastError = "auth";
      stopKeepAliveService();
      if (rtmpStream.isStreaming()) rtmpStream.stopStream();
      setStatus("Rejected by server (check the stream key)");
      updateButtons();
    });
  }

  @Override
  public void onAuthSuccess() {
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Foreground-only decoder: never hold the monitor player while not visible.
    exitWatchMode();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Interrupts any search or fetch still running, so no more results are posted for this
    // activity.
    executor.shutdownNow();
    // lockLandscape returns early here because the activity is finishing, so only the service is
    // stopped.
    stopKeepAliveService();
    if (rtmpStream.isStreaming()) rtmpStream.stopStream();
    if (rtmpStream.isOnPreview()) rtmpStream.stopPreview();
  }
}
