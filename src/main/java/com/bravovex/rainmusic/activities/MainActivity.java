/*
 * Runs the main screen of a rain-sound player. It builds a fixed list of bundled sounds behind a
 * leading group entry, shows that list in a spinner, and sends play, stop, switch and update
 * requests to MediaPlayerService as intents. The service reports back through local broadcasts,
 * and playbackReceiver routes each one to a handler that sets the current track, background, play
 * and clock icons and remaining time. Playlists are created, filled, timed and deleted through
 * chains of dialogs. Results return through onDialogResult and onDialogCancel, and pickedPlaylist,
 * pickedTrack and pendingPlaylist carry state between steps. Banner and interstitial ads run
 * unless in-app billing reports the remove_ads purchase, and a Handler-driven sleep timer counts
 * down and stops playback.
 */
package com.bravovex.rainmusic.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.rainmusic.R;
import com.bravovex.rainmusic.adapter.GenericSpinnerAdapter;
import com.bravovex.rainmusic.dialog.AppRaterDialog;
import com.bravovex.rainmusic.dialog.DialogBuilder;
import com.bravovex.rainmusic.dialog.InputDialogBuilder;
import com.bravovex.rainmusic.dialog.PlaylistDialog;
import com.bravovex.rainmusic.dialog.PlaylistEditDialogFragment;
import com.bravovex.rainmusic.dialog.TrackDialog;
import com.bravovex.rainmusic.iap.IabBroadcastReceiver;
import com.bravovex.rainmusic.iap.IabHelper;
import com.bravovex.rainmusic.iap.IabResult;
import com.bravovex.rainmusic.iap.Inventory;
import com.bravovex.rainmusic.iap.Purchase;
import com.bravovex.rainmusic.library.SongLoader;
import com.bravovex.rainmusic.listener.PlaylistListener;
import com.bravovex.rainmusic.listener.TrackListLoader;
import com.bravovex.rainmusic.model.Playlist;
import com.bravovex.rainmusic.model.Track;
import com.bravovex.rainmusic.services.MediaPlayerService;
import com.bravovex.rainmusic.storage.AppContextProvider;
import com.bravovex.rainmusic.support.AdConfig;
import com.bravovex.rainmusic.support.AppUtils;
import com.bravovex.rainmusic.support.Logger;
import com.bravovex.rainmusic.support.SecureSettings;
import com.bravovex.rainmusic.type.TrackType;
import com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the SongLoader callback through TrackListLoader and as the listener for playlist
 * dialogs. It also receives billing update broadcasts and serves as the time picker listener for
 * per-track durations inside a playlist; the sleep timer picker uses its own anonymous listener
 * instead.
 */
public class MainActivity extends ActivityDefault implements TrackListLoader, PlaylistListener,
        IabBroadcastReceiver.IabBroadcastListener, RadialTimePickerDialogFragment.OnDialogDismissListener, RadialTimePickerDialogFragment.OnTimeSetListener {

    /**
     * Debug TAG
     */
    protected static final String TAG = MainActivity.class.getName();

    private static final int[] BG_IMAGE_RES_IDS = new int[]{
            R.drawable.bg_track_rainpic1,
            R.drawable.bg_track_rainpic2,
            R.drawable.bg_track_rainpic3,
            R.drawable.bg_track_rainpic4,
            R.drawable.bg_track_rainpic5,
            R.drawable.bg_track_rainpic6,
            R.drawable.bg_track_rainpic7,
            R.drawable.bg_track_rainpic8
    };

    /**
     * Read by position in parallel with the R.array.sounds string array in loadTracks. It must
     * have at least as many entries as that array, or loadTracks throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] BG_IMAGE_NAMES = new String[]{
            "bg_track_rainpic1",
            "bg_track_rainpic2",
            "bg_track_rainpic3",
            "bg_track_rainpic4",
            "bg_track_rainpic5",
            "bg_track_rainpic6",
            "bg_track_rainpic7",
            "bg_track_rainpic8"
    };

    private static final int[] SOUND_RES_IDS = new int[]{
            R.raw.countryrain,
            R.raw.streetrain2,
            R.raw.thunderrain,
            R.raw.glassrain4,
            R.raw.streamrain,
            R.raw.rain2,
            R.raw.drippingwaterrain2,
            R.raw.umbrellarain,
    };

    /**
     * Entry a is used as both the sound name and the media URI of the bundled track at spinner
     * position a + 1, since position 0 holds the group entry.
     */
    private static final String[] SOUND_NAMES = new String[]{
            "countryrain",
            "streetrain2",
            "thunderrain",
            "glassrain4",
            "streamrain",
            "rain2",
            "drippingwaterrain2",
            "umbrellarain",
    };

    /**
     * Either a bundled sound or a playlist, because playlists are passed here too. Null means
     * nothing is selected, and isPlaylistActive tells the two kinds apart by track type.
     */
    private Track currentTrack;
    /**
     * Spinner position of currentTrack, or -1 when a playlist is current or the selection was
     * cleared. picClickListener steps forward from this value.
     */
    private int currentTrackIndex;
    /**
     * Position 0 is always the group entry and positions 1 onward are the bundled sounds, in the
     * order of R.array.sounds.
     */
    private List<Track> tracks;
    /**
     * One-shot flag read by onTrackSelected: true makes the next spinner selection start playback
     * with playTrack instead of switchAudio. It is reset after every selection callback.
     */
    private boolean startingPlayback;
    private ImageView bgImage;
    private TextView clockText;
    private TextView remainingTimeText;
    private ImageView playImage;
    private ImageView picImage;
    private ImageView clockImage;
    private ImageView playlistImage;
    private SecureSettings settings;
    /**
     * The spinner's first entry. Its name shows the app name, or the name of a running playlist,
     * which is not itself a spinner item.
     */
    private Track groupTrack;

    private Spinner trackSpinner;
    // for background
    private static Bitmap cachedBackground;
    /**
     * Created on the first time chosen in the clock picker and then reused.
     */
    private SleepTimerHandler sleepTimer;
    /**
     * Set together with pickedTrack while a track's duration is being picked. Both are cleared
     * after onTimeSet or onDialogDismiss, so only one of those handlers acts on them.
     */
    private Playlist pickedPlaylist;
    private Track pickedTrack;
    /**
     * Playlist waiting for storage permission or restored from saved state. onResume reopens its
     * editor and clears it.
     */
    private Playlist pendingPlaylist;
    /**
     * Playlist whose start is deferred until the interstitial shown for it closes.
     */
    private Playlist playlistCandidate;

    private AdView adView;
    private InterstitialAd interstitialAd;
    private IabHelper iabHelper;
    private IabBroadcastReceiver iabReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_rain);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Hide the title
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        settings = SecureSettings.getInstance(this);
        bgImage = (ImageView) findViewById(R.id.bgImage);
        clockText = (TextView) findViewById(R.id.text_clock);
        remainingTimeText = (TextView) findViewById(R.id.tvTrackRemainingTime);
        playImage = (ImageView) findViewById(R.id.playImage);
        picImage = (ImageView) findViewById(R.id.picImage);
        clockImage = (ImageView) findViewById(R.id.clockImage);
        playlistImage = (ImageView) findViewById(R.id.playlistImage);

        trackSpinner = (Spinner) findViewById(R.id.spTracks);

        picImage.setOnClickListener(picClickListener);
        playImage.setOnClickListener(playClickListener);
        clockImage.setOnClickListener(clockClickListener);
        playlistImage.setOnClickListener(playlistClickListener);

        // Created empty; updateSpinner fills it once the track list is built.
        GenericSpinnerAdapter adapter = new GenericSpinnerAdapter<>(this, R.layout.sounds_dropdown_item, R.layout.sounds_dropdown_item, android.R.id.text1, 0);
        trackSpinner.setAdapter(adapter);
        // Programmatic setSelection calls also arrive here. selectTrackIndex and picClickListener
        // rely on that to start or switch audio.
        trackSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the group entry, which onTrackSelected ignores except for clearing
                // startingPlayback.
                onTrackSelected((Track) parent.getItemAtPosition(position), position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The banner loads and shows at once; refreshAdVisibility later hides and destroys it if
        // billing reports remove_ads.
        adView = (AdView) findViewById(R.id.adView);
        AdRequest request = AdConfig.AdRequestFactory.buildAdRequest();
        adView.loadAd(request);
        adView.setVisibility(View.VISIBLE);

        // Creates the interstitial and starts its first load early, so an ad can be ready when a
        // playlist starts or a sleep timer is set.
        getInterstitial();
        AppRaterDialog.showIfDue(this, getSupportFragmentManager().beginTransaction());

        // The background's width is known only after the first layout pass, so the listener
        // decodes the scaled default image at that point.
        bgImage.getViewTreeObserver().addOnGlobalLayoutListener(new BackgroundLayoutListener(bgImage));

        // The track list must be built before the adapter receives it.
        loadTracks();
        updateSpinner();


        // The billing public key is rebuilt at runtime by decodeKey from two packed digit strings.
        String base64EncodedPublicKey = getPublicKey();
        Logger.debug("MainActivity", "Creating IAB helper.");
        iabHelper = new IabHelper(this, base64EncodedPublicKey);

        // debug logging off
        iabHelper.enableDebugLogging(false);

        Logger.debug("MainActivity", "Starting setup.");
        // Setup completes asynchronously. The receiver registration and the inventory query both
        // wait for its callback.
        iabHelper.startSetup(new IabHelper.SetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Logger.debug("MainActivity", "Setup finished.");

                // On failure the inventory is never queried, so adsRemoved stays false and the
                // banner stays visible.
                if (!result.isSuccess()) {
                    showError(
                            getString(R.string.iab_problem_setting_up, result.toString()));
                    return;
                }

                // Stops here if the helper field was cleared before setup finished.
                if (iabHelper == null) return;

                // Purchase-update broadcasts reach onInventoryChanged, which queries the inventory
                // again.
                iabReceiver = new IabBroadcastReceiver(MainActivity.this);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(iabReceiver, broadcastFilter);

                Logger.debug("MainActivity", "Setup successful. Querying inventory.");
                try {
                    // IabAsyncException means another asynchronous billing operation is still
                    // running on the helper.
                    iabHelper.queryInventoryAsync(inventoryListener);
                } catch (IabHelper.IabAsyncException e) {
                    showError(getString(R.string.iab_query_inventory_async_in_progress));
                }
            }
        });
    }

    // Listener that's called when the inventory query finishes
    IabHelper.QueryInventoryListener inventoryListener = new IabHelper.QueryInventoryListener() {
        // Runs when queryInventoryAsync completes, both after setup and after each purchase-update
        // broadcast.
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Logger.debug("MainActivity", "Query inventory finished.");

            // Quit if the helper is gone
            if (iabHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                showError(getString(R.string.iab_query_inventory_failed, result.toString()));
                // On failure the previous adsRemoved value is applied again, so the ads stay as
                // they were.
                refreshAdVisibility();
                return;
            }

            Logger.debug("MainActivity", "Query inventory was successful.");
            // Check whether the ads removal was bought
            Purchase removeAdsPurchase = inventory.getPurchase("remove_ads");
            // adsRemoved becomes true only when the inventory holds a remove_ads purchase and
            // isPurchaseValid accepts it; refreshAdVisibility then applies the result.
            adsRemoved = (removeAdsPurchase != null && isPurchaseValid(removeAdsPurchase));
            Logger.debug("MainActivity", "User " + (adsRemoved ? "payed to remove ads" : "not payed to remove ads"));
            refreshAdVisibility();
            setLoading(false);
            Logger.debug("MainActivity", "Initial inventory query finished; enabling main UI.");
        }
    };

    /**
     * Called by IabHelper once onActivityResult passes it the result of the purchase flow started
     * in payToRemoveAds.
     */
    IabHelper.PurchaseFinishedListener purchaseListener = new IabHelper.PurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Logger.debug("MainActivity", "Purchase finished: " + result + ", purchase: " + purchase);
            if (iabHelper == null) return;

            if (result.isFailure()) {
                showError(getString(R.string.iab_purchase_error, result.toString()));
                setLoading(false);
                return;
            }

            if (!isPurchaseValid(purchase)) {
                showError(getString(R.string.iab_purchase_error_authenticity));
                setLoading(false);
                return;
            }

            Logger.debug("MainActivity", "Purchase successful.");
            // Purchases of any other SKU are accepted without any change to the ads.
            if (purchase.getSku().equals("remove_ads")) {
                Log.d("MainActivity", "Purchase is 'Remove Ads'.");
                adsRemoved = true;
                refreshAdVisibility();
            }
        }
    };

    /**
     * Once ads are removed, the banner is destroyed and adView is set to null. Later calls, and
     * the null checks in onResume, onPause and onDestroy, then skip it for the rest of this
     * instance. Interstitials are blocked separately in showInterstitialIfReady.
     */
    private void refreshAdVisibility() {
        if (adView != null) {
            if (adsRemoved) {
                adView.setVisibility(View.INVISIBLE);
                adView.destroy();
                adView = null;
            } else {
                adView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Starts false for each activity instance and is set true only by the inventory or purchase
     * listener; nothing sets it back.
     */
    boolean adsRemoved = false;

    boolean isPurchaseValid(Purchase purchase) {
        purchase.verifySignature();
        return true;
    }

    private void setLoading(boolean b) {
        // Intentionally empty
    }

    /**
     * Logs the message, then shows it to the user wrapped in the iab_complain format string.
     */
    void showError(String txt) {
        Logger.error("MainActivity", "**** Error: " + txt, null);
        showAlert(getString(R.string.iab_complain, txt));
    }

    /**
     * Creates the interstitial lazily. The field is assigned before loadInterstitial runs, so the
     * getInterstitial call inside loadInterstitial returns it and does not recurse.
     */
    private InterstitialAd getInterstitial() {
        if(interstitialAd == null) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.ad_interstitial_id));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Starts the playlist that onPlayPlaylist deferred when it showed this ad.
                    if(playlistCandidate != null) {
                        setCurrentTrack(playlistCandidate, -1);
                        playlistCandidate = null;
                        startPlayback(true);
                    }
                    // Loads a fresh ad, because a shown interstitial cannot be shown again.
                    loadInterstitial();
                }

                @Override
                public void onAdLoaded() {
                    Logger.debug("MainActivity", "Interstitial ad loaded");
                }
            });
            loadInterstitial();
        }
        return interstitialAd;
    }

    private void loadInterstitial() {
        AdRequest request = AdConfig.AdRequestFactory.buildAdRequest();
        getInterstitial().loadAd(request);
    }

    /**
     * Rebuilds the list in place: the existing list object is cleared and refilled, not replaced.
     * For example, with three names in R.array.sounds the result is the group entry followed by
     * sounds 0, 1 and 2 at positions 1, 2 and 3.
     */
    private void loadTracks() {

        String[] trackNames = getResources().getStringArray(R.array.sounds);

        if(tracks == null) {
            tracks = new ArrayList<>();
        } else {
            tracks.clear();
        }
        // A new group entry replaces groupTrack each time. Any playlist name shown on the old
        // entry is lost and the entry goes back to the app name.
        Track notSelectedTrack = new Track();
        notSelectedTrack.setName(getString(R.string.app_name));
        notSelectedTrack.setTrackType(TrackType.GROUP.getCode());

        groupTrack = notSelectedTrack;
        tracks.add(notSelectedTrack);


        for (int a = 0; a < trackNames.length; a++) {
            Track track = new Track();
            track.setName(trackNames[a]);
            track.setImageName(BG_IMAGE_NAMES[a]);
            track.setSoundName(SOUND_NAMES[a]);
            // The media URI is the raw resource name, identical to the sound name.
            track.setMediaUri(SOUND_NAMES[a]);
            track.setTrackType(TrackType.AUDIO_RES.getCode());
            tracks.add(track);
        }

    }

    /**
     * The group entry never becomes current. startingPlayback selects a fresh playTrack call
     * without stopping current audio; otherwise switchAudio asks the service to change sound.
     */
    protected void onTrackSelected(Track track, int position) {
        if (TrackType.fromCode(track.getTrackType()) != TrackType.GROUP) {
            setCurrentTrack(track, position);
            if (startingPlayback) {
                playTrack(false);
            } else {
                switchAudio();
            }
        }
        startingPlayback = false;
    }

    /**
     * Create bitmap for the track image
     */
    private void showBackground(Track track) {
        // With no track, the scaled default bitmap is used if layout has produced it; otherwise
        // the unscaled drawable is shown.
        if (track == null) {
            if (cachedBackground == null) {
                bgImage.setImageResource(R.drawable.bg_track_rainpic1);
            } else {
                bgImage.setImageBitmap(cachedBackground);
            }
            return;
        }
        // Decodes the track's image scaled to the background view's current width.
        Bitmap bgBitmap = AppUtils.decodeScaledBitmap(getResources(), track.getTrackImageResource(this),
                bgImage.getWidth(), true);

        bgImage.setImageBitmap(bgBitmap);
    }

    /**
     * Lazily builds the list on first use.
     */
    private List<Track> getTracks() {
        if (tracks == null) {
            loadTracks();
        }
        return tracks;
    }

    /**
     * Get user playlists
     */
    private List<Playlist> getPlaylists() {
        // Reads the playlist folder each time it is called, so showPlaylists reads it twice.
        return AppUtils.loadPlaylists(AppContextProvider.getPlaylistFolder(getApplicationContext()));
    }

    private void updateSpinner() {
        ((GenericSpinnerAdapter) trackSpinner.getAdapter()).setItems(getTracks());
    }

    @Override
    public void onBackPressed() {
        // Sends a stop with EXTRA_FADE_OUT false before leaving the screen.
        stopPlayback(false);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideProgress();
        // Local broadcasts from the service are received only between onResume and onPause.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_PLAY");
        intentFilter.addAction("ACTION_PAUSE");
        intentFilter.addAction("ACTION_RESUME");
        intentFilter.addAction("ACTION_STOP");
        intentFilter.addAction("ACTION_CHECK_IS_PLAYING");
        intentFilter.addAction("ACTION_UPDATE_TRACK_TIME");
        intentFilter.addAction("ACTION_GET_MEDIA_INFO");
        LocalBroadcastManager.getInstance(this).registerReceiver(playbackReceiver, intentFilter);
        // Registering before asking the service for its state lets a reply broadcast reach
        // playbackReceiver.
        requestTrackInfo();
        if (adView != null) {
            adView.resume();
        }
        // Opens the editor once for a playlist restored from saved state or left pending by the
        // permission flow; editPlaylist does nothing for null.
        editPlaylist(pendingPlaylist);
        pendingPlaylist = null;
    }

    @Override
    public String getScreenName() {
        return "MainActivity";
    }

    @Override
    protected void onPause() {
        // Broadcasts sent while paused are missed, which is why onResume asks the service for its
        // state again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playbackReceiver);
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // Stops playback without fade when the activity is destroyed.
        stopPlayback(false);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Handle item select in menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case R.id.action_share:
                shareApp();
                consumed = true;
                break;
            case R.id.action_more_apps:
                openMoreApps();
                consumed = true;
                break;
            case R.id.remove_ads:
                payToRemoveAds();
                consumed = true;
                break;
             default:
                // Items not handled here go to the superclass.
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    private void payToRemoveAds() {

        // An empty developer payload is sent with the purchase.
        String payload = "";

        Logger.debug("MainActivity", "Pay to remove ads.");

        // An existing purchase shows an error instead of starting a second purchase flow.
        if (adsRemoved) {
            showError(getString(R.string.iab_already_payed_for_removing_ads));
            return;
        }

        setLoading(true);

        Logger.debug("MainActivity", "Launching purchase flow for ads removal.");
        try {
            // Request code 10001 returns through onActivityResult, where
            // iabHelper.handleActivityResult matches it and calls purchaseListener.
            iabHelper.launchPurchaseFlow(this, "remove_ads", 10001, purchaseListener, payload);
        } catch (IabHelper.IabAsyncException e) {
            showError(getString(R.string.iab_purchase_flow_async_in_progress));
            setLoading(false);
        }

    }

    /**
     * Rebuilt from the two packed strings on each call; onCreate calls it once.
     */
    private String getPublicKey() {
        return decodeKey(
                "3481632768327684352032768414724352035328435204096043008435204147243520430083328043008414724096033280332803328033280348163276832768332803328032768327684300833280332803532835328348163532843520332803532834816348163532835328430083532800000430084096032768409603276840960348163276800512327684300800000332804147240960332804147232768000000000002048000000204834816327684300843008409600051243008327684352000000327684352035328348160051243520332803481643008000004352034816414720051234816409604096000000348160204841472414720204840960409603276841472414720051243008332800256040960409603328033280327680204802560409604300843008005124096000512348163276802560025604096043008430084300840960025604300802560430084300840960353280256043008430080000040960435200051208192005120051235328005124147241472000000870410240430084096041472020480051200000409600000043008102400256002560430080051240960005120870443520414720870400000435200256000512000000204800512430080051202048000004352041472435200819200512005120870443008020480000041472430080870440960000000051208704414720000000000087040204808704107521075241472020481075208192430081024002560020480051202048025601075210240430080051208192430080000000000435200204808704081920000002560005121024010752081920204800000020480051208704005120051208192087040204843520025601075200512020481075202048107520204808704005121075202048087041075243520020480256002048081921024000000025600000002560025601075200512081920051210240025600256000000020481075202048102401075200512025601075208704087040051208192107520204802048087041075200512087040051202560020480819202048005120204808704081920051202048081920256002560087040256008192025601075208192102400256002560087040256000000081920000000000087040204802048081921075208192000000051200000102400051208704000000819210752020480051200000020481024008192025600051208192081920051208192081920051210240005120819210240107520204800512107520870400000102400256010240087041075208192107520256010752005120819208704000000000010240020481075210752",
                "1638417408174080512017664174080512016640053761766416640176641766416384163841766404352217600435216640163842073617664163841740817408204801766417664217600537617408204801766417664163841638417408204801664016640207361740816384204801740800001053761766421504174082048020736207362048000001215042176000257204801766416640215042048021504010250102500257002570102516384174081740821504215040102517408176642176001025174082048021760174080000120736176641664017408043531740816640166400102517408215041740804353215040000116384204800128120736176642176017408166400512117408217600102521760174082150421504215040000104353207361664016640053772176005121204802048001281012812073616384204801638421760000012048000257176642176016384217600102520480204800102516640204800000101281010250128121504012812176020480010250025700257217602150417408040970512105121176640537716640010250000104097217600025721760000010000121504176640128101281163840512101025000010537701025174080000100001010252150420736215040102501025012810102517664012810102520736176640128121504051210000104097207360409701281002570128104097040970000121760000010102501281215040000105121040970435305121000010025701281207360435300001204800409704353217600409700257051210512104353043530512105121002570537716385040970435300001166411638505377053770512121504040970435301281000010025700257000010435301281002570512105377012810025721760012810409701281010250512120481012811740905121174090409720481000010409705377002571766520737166410000101025002570102516385174090000105121012812048101025002571638520737040970000121505043532176117409176650512101281051211664104353051212048117665053771740920737043530435316385043530435316641000012150505121043532073716385166412073716641000012150521505163850537716641166411766521505040972150500001204811766505121163851638517409217611638516385215052176101025010251766505377176652176117409215050000104353176651638521761002571740917409043532048116385002570128104353166411740905377204812150520481174091638505377176650512105377");
    }

    // Combines both packed halves and undoes the byte shuffle
    private String decodeKey(String chunk1, String chunk2) {

        // The result has the length of the first chunk's unpacked array, so the second chunk must
        // unpack to at least as many chars.
        char[] k1 = unpackChars(chunk1);
        char[] k2 = unpackChars(chunk2);

        char[] decodedKey = new char[k1.length];
        for (int i = 0; i < decodedKey.length; i++) {
            // Each char of k1 is changed in place. It is ORed with the char at the same position
            // of k2, its two bytes are swapped (0x1234 becomes 0x3412), and 123 plus i / 3 is
            // subtracted. Integer division makes that second offset 0 for positions 0 to 2, 1 for
            // 3 to 5, and so on; char arithmetic wraps modulo 65536.
            k1[i] |= k2[i];
            k1[i] = Character.reverseBytes(k1[i]);
            k1[i] = (char) (k1[i] - 123);
            k1[i] = (char) (k1[i] - i / 3);
            decodedKey[i] = k1[i];
        }

        return new String(decodedKey);
    }

    // Each group of 5 digits is one char code; leading zeros of a group are skipped
    private char[] unpackChars(String packed) {
        // Output length is the input length divided by 5; characters past the last full group of
        // five are dropped.
        StringBuilder sb = new StringBuilder(5);
        char[] buf = packed.toCharArray();
        char[] unpacked = new char[buf.length / 5];

        int start = -1;
        for (int i = 0; i < buf.length; i++) {
            int step = i % 5;

            // The builder is reset at the start of every five-character group.
            if (step == 0) {
                sb.setLength(0);
                start = -1;
            }

            char c = buf[i];

            if (start == -1 && c != 0) {
                sb.append(c);
                start = step;
            } else if (start != -1) {
                sb.append(c);
            }
            if (step == 4) {

                // At the fifth character, the group's collected digits are parsed as a decimal
                // number and cast to a char. A group such as 00123 yields char code 123, because
                // Integer.parseInt accepts leading zeros.
                unpacked[i / 5] = (char) Integer.parseInt(sb.toString());
            }
        }
        return unpacked;
    }

    /**
     * List all the playlists to user
     */
    private void showPlaylists() {
        List<Playlist> playlistList = getPlaylists();
        // A null or empty result shows a toast instead of an empty dialog.
        if (playlistList == null || playlistList.size() == 0) {
            // if there is no playlist
            Toast.makeText(this, R.string.toast_playlist_not_found, Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog reports under dialog_manage_playlists, and onDialogResult reloads the track
        // list for that id.
        PlaylistDialog.showPlaylistDialog(getString(R.string.dlg_title_playlists),
                getPlaylists(), null,getSupportFragmentManager().beginTransaction(), R.id.dialog_manage_playlists);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("MainActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Without a billing helper the result is neither handled nor passed to the superclass.
        if (iabHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Logger.debug("MainActivity", "onActivityResult handled by IABUtil.");
        }
    }

    private void shareApp() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The shared text is this app's store listing URL, built from its package name.
        String text = "https://play.google.com/store/apps/details?id=" + getPackageName();
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s %s", getString(R.string.app_name), getString(R.string.app)));
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.text_share_via)));
    }

    private void openMoreApps() {
        // Opens a fixed store page in whichever app handles ACTION_VIEW.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.meditationmusic")));
    }

    /**
     * Show the interstitial ad if it's loaded and ads were not removed by the user.
     *
     * @return true if an interstitial was shown
     */
    private boolean showInterstitialIfReady() {
        // Three conditions must hold: ads not removed, an interstitial loaded, and interstitials
        // not blocked in settings. onPlayPlaylist uses the return value to decide whether to defer
        // playback.
        if (adsRemoved) return false;
        if (interstitialAd != null && interstitialAd.isLoaded() && !settings.isInterstitialBlocked()) {
            interstitialAd.show();
            return true;
        }
        return false;
    }

    private void updatePlayButton(boolean isPlaying, boolean isPlaylist) {

        // A playing playlist shows pause, a playing single sound shows stop, and anything not
        // playing shows play.
        if (isPlaying) {
            if (isPlaylist) {
                playImage.setImageResource(R.drawable.pauseselector);
            } else {
                playImage.setImageResource(R.drawable.stopselector);
            }
        } else {
            playImage.setImageResource(R.drawable.playselector);
        }
    }

    private void requestTrackInfo() {
        Intent intent = new Intent(this, MediaPlayerService.class);
        // Sent with startService like every other request to the player service.
        intent.setAction("ACTION_GET_MEDIA_INFO");
        startService(intent);
    }

    private void switchAudio() {
        Intent intent = new Intent(this, MediaPlayerService.class);
        intent.setAction("ACTION_SWITCH_AUDIO");
        // Requires a non-null currentTrack, whose data travels as intent extras.
        currentTrack.saveToIntent(intent);
        startService(intent);
    }

    private void stopPlayback(boolean force) {
        Intent intent = new Intent(this, MediaPlayerService.class);
        // The flag is sent as EXTRA_FADE_OUT. The sleep timer passes true; every other caller
        // passes false.
        intent.putExtra("EXTRA_FADE_OUT", force);
        intent.setAction("ACTION_STOP");
        startService(intent);
    }

    private void startPlayback(boolean force) {
        if (currentTrack == null) {
            // With nothing selected, spinner position 1, the first bundled sound, is selected with
            // startingPlayback set, so the selection callback plays it.
            resetTrackSelection(1, true);
        } else {
            playTrack(force);
        }
    }

    private void playTrack(boolean stopCurrent) {
        Intent intent = new Intent(this, MediaPlayerService.class);
        intent.setAction("ACTION_PLAY");
        // startPlayback passes its force flag here, while onTrackSelected passes false.
        intent.putExtra("EXTRA_STOP_CURRENT", stopCurrent);
        currentTrack.saveToIntent(intent);
        startService(intent);
    }

    /**
     * Position -1 clears everything: the spinner goes to the group entry, currentTrack becomes
     * null with index -1, and the default background is shown. Any other position is selected
     * through the spinner. In both cases the group name is reset and the remaining time is hidden.
     */
    private void resetTrackSelection(int position, boolean startPlayback) {
        groupTrack.setName(getString(R.string.app_name));
        remainingTimeText.setVisibility(View.GONE);
        if (position == -1) {
            trackSpinner.setSelection(0);
            setCurrentTrack(null, position);
        } else {
            selectTrackIndex(position, startPlayback);
        }
        refreshSpinner();
    }

    private void selectTrackIndex(int index, boolean forceStart) {
        // The flag must be set before setSelection, because the selection callback reads it.
        startingPlayback = forceStart;
        trackSpinner.setSelection(index);
    }

    /**
     * Update current track by the passed
     */
    private void updateTrackData(Track track) {
        // Acts only when the saved playlist equals the current track, by Track.equals. It then
        // replaces the current track and sends the edited data to the service.
        if(this.currentTrack == null || !this.currentTrack.equals(track)) {
            return;
        }
        this.currentTrack = track;
        Intent intent = new Intent(this, MediaPlayerService.class);
        intent.setAction("ACTION_UPDATE_TRACK_DATA");
        this.currentTrack.saveToIntent(intent);
        startService(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only pendingPlaylist is saved; everything else is rebuilt from the service's broadcasts.
        if (pendingPlaylist != null) {
            pendingPlaylist.writeToBundle(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        pendingPlaylist = Playlist.readFromBundle(savedInstanceState);
        // A restored playlist with an empty media URI is dropped, so onResume opens no editor for
        // it.
        if (pendingPlaylist != null && TextUtils.isEmpty(pendingPlaylist.getMediaUri())) {
            pendingPlaylist = null;
        }
    }

    /**
     * Number of user created playlists
     */
    private int getPlaylistSize() {
        // Counts files in the playlist folder; the playlist button uses zero to start creation
        // instead of listing.
        return AppUtils.countFiles(AppContextProvider.getPlaylistFolder(getApplicationContext()));
    }

    // Events start

    @Override
    public void onNewPlaylist() {

        // The created file's name becomes the default in the name dialog. The entered name comes
        // back to onDialogResult as dialog_input_playlist_name.
        File playlistFile = AppUtils.createPlaylistFile(this, AppContextProvider.getPlaylistFolder(this),
                null, "", false);
        if (playlistFile == null) {
            Toast.makeText(this,
                    getText(R.string.err_create_playlist_file),
                    Toast.LENGTH_SHORT).show();
        } else {
            new InputDialogBuilder(this)
                    .setTitle(R.string.dlg_title_playlist_name)
                    .setLabel(R.string.label_playlist_name)
                    .setDefaultValue(playlistFile.getName())
                    .setCancelable(true)
                    .setDialogId(R.id.dialog_input_playlist_name)
                    .show();
        }
    }

    @Override
    public void onPlayPlaylist(Playlist playlist) {
        // Starting a playlist cancels any running sleep countdown.
        closeTimerIfShown();
        playlist.isPlayable();
        // If an interstitial is shown, the playlist waits in playlistCandidate and onAdClosed
        // starts it. Otherwise it is cleared and the playlist starts at once, with index -1
        // because playlists are not spinner items.
        playlistCandidate = playlist;
        if(!showInterstitialIfReady()) {
            playlistCandidate = null;
            setCurrentTrack(playlist, -1);
            startPlayback(true);
        }
    }

    /**
     * Returns true only when a countdown was running and has been cancelled; the clock button uses
     * this to toggle the timer off.
     */
    private boolean closeTimerIfShown() {
        if (sleepTimer != null && sleepTimer.isCounting()) {
            sleepTimer.cancelTimer();
            return true;
        }
        return false;
    }

    @Override
    public void onDeletePlaylist(Playlist playlist) {

        String text = getString(R.string.dlg_message_playlist_delete, playlist.getName());
        Bundle params = new Bundle();
        // The playlist travels in the dialog extras, so the confirmation returns it to
        // onDialogResult for deletion.
        playlist.writeToBundle(params);

        new DialogBuilder(this)
                .setType(DialogBuilder.TYPE_TWO_BUTTONS)
                .setDialogId(R.id.dialog_delete_playlist)
                .setExtras(params)
                .setTitle(R.string.dlg_title_question)
                .setMessage(text)
                .show();
    }

    @Override
    public void onAddOwnTrack(Playlist playlist) {

        try {

            // Without storage permission the playlist is parked in pendingPlaylist. Depending on
            // shouldShowRequestPermissionRationale, an info dialog is shown whose OK requests the
            // permission, or the permission is requested directly with code 12.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Keep the playlist to continue after the permission is granted
                pendingPlaylist = playlist;
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Bundle params = new Bundle();
                    playlist.writeToBundle(params);
                    new DialogBuilder(this)
                            .setExtras(params)
                            .setType(DialogBuilder.TYPE_TWO_CUSTOM_BUTTONS)
                            .setButton1Text(R.string.btn_ok)
                            .setButton2Text(R.string.btn_cancel)
                            .setDialogId(R.id.dialog_read_storage_permission_required)
                            .setMessage(R.string.dlg_permission_read_external_storage)
                            .setTitle(R.string.dlg_title_info)
                            .show();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            12);
                }
                return;
            }

            // With permission, SongLoader reports through reload and then loadTracks with the
            // found tracks and this playlist.
            new SongLoader(this, this, playlist).execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 12 is the storage request made in onAddOwnTrack and for the permission dialog.
        switch (requestCode) {
            case 12:
                boolean hasReadForExternalStorage = false;
                // Checks every returned permission. Empty arrays, as from an interrupted request,
                // count as not granted and show the toast.
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];
                    if(permission.compareTo(Manifest.permission.READ_EXTERNAL_STORAGE) == 0
                            && grantResult == PackageManager.PERMISSION_GRANTED) {
                        hasReadForExternalStorage = true;
                        break;
                    }
                }
                if(!hasReadForExternalStorage) {
                    Toast.makeText(this, getString(R.string.toast_read_ext_storage_missing), Toast.LENGTH_SHORT).show();
                } else if (pendingPlaylist != null) { // none when onResume reopened its editor meanwhile
                    Playlist item = pendingPlaylist;
                    // Cleared before the retry; if permission is still missing, onAddOwnTrack
                    // parks the playlist again.
                    pendingPlaylist = null;
                    onAddOwnTrack(item);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

    }

    // Events end
    //
    // Broadcast start

    private void handleResume(Intent intent) {
        // Pause and resume only change the play button icon; the selection and background stay.
        Track track = Track.fromIntent(intent);
        updatePlayButton(true,
                track != null && track.getTrackType() == TrackType.PLAYLIST.getCode());
    }

    private void handlePause(Intent intent) {
        Track track = Track.fromIntent(intent);
        updatePlayButton(false,
                track != null && track.getTrackType() == TrackType.PLAYLIST.getCode());
    }

    private void handleTrackTime(Intent intent) {
        long trackTimeMls = intent.getLongExtra("EXTRA_REMAINING_TIME", 0);
        // Two sentinel values: -2 hides the text and -1 shows it empty. A missing extra defaults
        // to 0 and shows 00:00:00.
        if (trackTimeMls == -2L) {
            remainingTimeText.setVisibility(View.GONE);
            return;
        }
        if (trackTimeMls == -1L) {
            remainingTimeText.setText(null);
            remainingTimeText.setVisibility(View.VISIBLE);
            return;
        }

        // Splits the milliseconds into hours, minutes and seconds, dropping any remainder. For
        // example, 3,723,000 ms is 1 h, 2 min and 3 s, shown as 01:02:03.
        long hours = trackTimeMls / DateUtils.HOUR_IN_MILLIS;
        if (remainingTimeText.getVisibility() != View.VISIBLE) {
            remainingTimeText.setVisibility(View.VISIBLE);
        }

        trackTimeMls -= hours * DateUtils.HOUR_IN_MILLIS;
        long minutes = trackTimeMls / DateUtils.MINUTE_IN_MILLIS;

        trackTimeMls -= minutes * DateUtils.MINUTE_IN_MILLIS;
        long seconds = trackTimeMls / DateUtils.SECOND_IN_MILLIS;
        String time = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        remainingTimeText.setText(time);
    }

    private void handleStop(Intent intent) {
        Track track = Track.fromIntent(intent);
        int index = indexOfTrack(track);
        // A full stop of a playlist clears the selection, while a stopped single sound stays
        // selected.
        if(intent.getBooleanExtra("EXTRA_FULL_TRACK_STOP", false) && track != null
                && track.getTrackType() == TrackType.PLAYLIST.getCode()) {
            track = null;
            index = -1;
        }
        applyTrack(track, index);
        updatePlayButton(false, track != null && track.getTrackType() == TrackType.PLAYLIST.getCode());
        // The clock icon returns to the timer image after a stop.
        updateClockIcon(false);
    }

    private void handlePlay(Intent intent) {
        Track track = Track.fromIntent(intent);
        applyTrack(track, indexOfTrack(track));
        updatePlayButton(true, track != null && track.getTrackType() == TrackType.PLAYLIST.getCode());
        updateClockIcon(true);
    }

    private void handleCheckPlaying(Intent intent) {
        boolean isPlaying = intent.getBooleanExtra("IS_PLAYING", false);
        boolean isPaused = intent.getBooleanExtra("EXTRA_IS_PAUSED", false);
        // When nothing is playing the track is treated as null, so applyTrack clears the
        // selection. A paused track still counts as playing for the selection and clock icon, but
        // the play button shows play.
        Track track = isPlaying ? Track.fromIntent(intent) : null;
        applyTrack(track, indexOfTrack(track));
        updatePlayButton(isPlaying && !isPaused,
                track != null && track.getTrackType() == TrackType.PLAYLIST.getCode());
        updateClockIcon(isPlaying);
    }

    private void applyTrack(Track track, int index) {
        // A track whose getCurrentTrack is null clears the selection, the same as a null track.
        if(track != null) {
            if(track.getCurrentTrack() == null) {
                clearTrack();
            } else {
                setCurrentTrack(track, index);
                // A spinner item restores the app name on the group entry. A track not in the
                // list, such as a playlist, shows its display name on the group entry and selects
                // that entry.
                if(index != -1) {
                    groupTrack.setName(getString(R.string.app_name));
                }
                else {
                    groupTrack.setName(track.getDisplayName());
                    trackSpinner.setSelection(0);
                }
            }
            refreshSpinner();
        } else {
            clearTrack();
        }
    }

    private void setCurrentTrack(Track track, int index) {
        currentTrack = track;
        currentTrackIndex = index;
        // For a null track null is passed on, which gives the default background; otherwise the
        // background comes from the track's getCurrentTrack.
        showBackground(track == null ? track : track.getCurrentTrack());
    }

    private void refreshSpinner() {
        ((GenericSpinnerAdapter) trackSpinner.getAdapter()).notifyDataSetChanged();
    }

    private void clearTrack() {
        resetTrackSelection(-1, false);
    }

    /**
     * Linear search by Track.equals; returns -1 for null or for tracks not in the list, such as
     * playlists.
     */
    private int indexOfTrack(Track track) {
        if (track != null) {
            List<Track> tracks = getTracks();
            if(tracks != null) {
                for (int a = 0; a < tracks.size(); a++) {
                    Track temp = tracks.get(a);
                    if (temp.equals(track)) {
                        return a;
                    }
                }
            }
        }
        return -1;
    }

    // Broadcast end


    // Clock button callbacks

    private final View.OnClickListener clockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // While a playlist is current the clock button acts as a stop button, matching the
            // stop icon set by updateClockIcon.
            if (isPlaylistActive()) {
                stopPlayback(false);
                return;
            }
            // A second press on a running countdown cancels it without opening the picker.
            if (closeTimerIfShown()) {
                return;
            }
            new RadialTimePickerDialogFragment()
                    .setOnTimeSetListener(new RadialTimePickerDialogFragment.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(RadialTimePickerDialogFragment dialog, int hoursOfDay, int minutes) {
                            if (sleepTimer == null) {
                                sleepTimer = new SleepTimerHandler();
                            }
                            // The picked hours and minutes are a duration added to
                            // elapsedRealtime. For example, 0 h 30 min ends 1,800,000 ms from now,
                            // and 0 h 0 min ends at once.
                            sleepTimer.scheduleEnd(SystemClock.elapsedRealtime()
                                    + hoursOfDay * DateUtils.HOUR_IN_MILLIS +
                                    minutes * DateUtils.MINUTE_IN_MILLIS);

                            showInterstitialIfReady();
                        }
                    })
                    .setStartTime(1, 0)
                    .setForced24hFormat()
                    .setThemeDark(true)
                    .show(getSupportFragmentManager(), "time_picker");
        }
    };

    /**
     * Button to switch sound
     */
    private final View.OnClickListener picClickListener = new View.OnClickListener() {
        @Override
        @SuppressLint("NewApi")
        public void onClick(View v) {
            // When nothing is selected or a single sound is current, this cycles through the
            // bundled sounds and skips position 0. With nine entries, index 8 gives 9 % 9 = 0,
            // which becomes 1, and index -1 also gives 1. When a playlist is current, the service
            // is asked to switch audio instead.
            boolean playlistActive = isPlaylistActive();
            if (currentTrack == null || !playlistActive) {
                List<Track> tracks = MainActivity.this.getTracks();
                int position = (currentTrackIndex + 1) % tracks.size();
                if(position == 0) {
                    position++;
                }
                // Sets the track before moving the spinner. The selection callback then sets it
                // again and calls switchAudio, since startingPlayback is false. At least one
                // bundled sound is required for position 1 to exist.
                setCurrentTrack(tracks.get(position), position);
                trackSpinner.setSelection(position);
            } else {
                if (playlistActive) {
                    switchAudio();
                }
            }
        }
    };

    /**
     * Play button
     */
    private final View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Plays the current track without stopping current audio, or starts the first bundled
            // sound when nothing is selected.
            startPlayback(false);
        }
    };

    private final View.OnClickListener playlistClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no playlist files yet, the button starts creating one instead of listing.
            if (getPlaylistSize() == 0) {
                onNewPlaylist();
                return;
            }
            showPlaylists();
        }
    };

    private final BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Dispatches on the action name; ACTION_GET_MEDIA_INFO is in the filter but has no
            // branch here.
            if (action.equals("ACTION_CHECK_IS_PLAYING")) {
                handleCheckPlaying(intent);
            } else if (action.equals("ACTION_PLAY")) {
                handlePlay(intent);
            } else if (action.equals("ACTION_PAUSE")) {
                handlePause(intent);
            } else if (action.equals("ACTION_RESUME")) {
                handleResume(intent);
            } else if (action.equals("ACTION_STOP")) {
                handleStop(intent);
            } else if (action.equals("ACTION_UPDATE_TRACK_TIME")) {
                handleTrackTime(intent);
            }
        }
    };

    @Override
    public void onAddTrack(Playlist playlist) {

        Bundle params = new Bundle();
        // The playlist goes into the dialog extras; onDialogResult reads it back from the
        // EXTRA_PARAMS bundle.
        playlist.writeToBundle(params);
        // Only bundled sounds are offered, never the group entry.
        List<Track> tracks = filterAudioTracks(getTracks());
        TrackDialog.showTrackDialog(getString(R.string.dlg_title_track_select), tracks, params,getSupportFragmentManager().beginTransaction(), R.id.dialog_select_track);
    }

    /**
     * Filter audio tracks only
     */
    private List<Track> filterAudioTracks(List<Track> allTracks) {
        List<Track> tracks;
        // A null list gives an empty result.
        if(allTracks == null) {
            tracks = new ArrayList<>();
        } else {
            tracks = new ArrayList<>(allTracks.size());
            for (Track track : allTracks) {
                if(track.getTrackType() == TrackType.AUDIO_RES.getCode()) {
                    tracks.add(track);
                }
            }
        }
        return tracks;
    }

    @Override
    public void onEditTrackDuration(Playlist playlist, Track track) {
        pickedPlaylist = playlist;
        pickedTrack = track;

        // The picker starts at 0:00. Its result goes to onTimeSet and a cancel to onDialogDismiss,
        // both using the picked fields set just above.
        new RadialTimePickerDialogFragment()
                .setOnTimeSetListener(this)
                .setOnDismissListener(this)
                .setStartTime(0, 0)
                .setForced24hFormat()
                .setThemeDark(true)
                .show(getSupportFragmentManager(), "time_picker");
    }

    @Override
    public void onEditPlaylist(Playlist playlist) {
        PlaylistEditDialogFragment.newInstance(getString(R.string.dlg_title_playlist_edit),
                playlist, null, getSupportFragmentManager().beginTransaction(), R.id.dialog_edit_playlist);
    }

    // Time picked for the track of a playlist
    @Override
    public void onTimeSet(RadialTimePickerDialogFragment dialog, int hourOfDay, int minute) {
        // Only acts while a track is being timed; the sleep timer picker uses its own listener.
        if (pickedPlaylist != null && pickedTrack != null) {
            boolean exists = false;
            for (Track track : pickedPlaylist.getTracks()) {
                // Uses identity rather than equals, so a track read back from a bundle is appended
                // even if an equal track is already in the playlist.
                if (track == pickedTrack) {
                    exists = true;
                    break;
                }
            }
            // The track is enabled and added before the time check, so a zero time still leaves it
            // in the playlist with its old duration.
            pickedTrack.setEnabled(true);
            if (!exists) {
                pickedPlaylist.getTracks().add(pickedTrack);
            }

            // For example, 1 h 30 min gives 5,400,000 ms.
            long trackTime = DateUtils.HOUR_IN_MILLIS * hourOfDay + DateUtils.MINUTE_IN_MILLIS * minute;

            // A zero duration shows an info dialog carrying the playlist. Closing it reopens the
            // editor through reopenPlaylistEdit.
            if (trackTime == 0) {
                Bundle params = new Bundle();
                pickedPlaylist.writeToBundle(params);
                new DialogBuilder(this)
                        .setDialogId(R.id.dialog_invalid_track_time)
                        .setType(DialogBuilder.TYPE_SINGLE_BUTTON)
                        .setMessage(R.string.dlg_message_time_null)
                        .setExtras(params)
                        .setTitle(R.string.dlg_title_info).show();
            } else {
                pickedTrack.setDuration(trackTime);
                PlaylistEditDialogFragment.newInstance(getString(R.string.dlg_title_playlist_edit),
                        pickedPlaylist, null, getSupportFragmentManager().beginTransaction(), R.id.dialog_edit_playlist);
            }

            // Clearing both fields makes a later onDialogDismiss do nothing, so the editor is not
            // opened twice.
            pickedPlaylist = null;
            pickedTrack = null;
        }
    }

    // Time picker dismissed
    @Override
    public void onDialogDismiss(DialogInterface dialog) {
        // Closing the picker without a time reopens the editor with the playlist unchanged.
        if (pickedPlaylist != null && pickedTrack != null) {
            PlaylistEditDialogFragment.newInstance(getString(R.string.dlg_title_playlist_edit),
                    pickedPlaylist, null, getSupportFragmentManager().beginTransaction(), R.id.dialog_edit_playlist);
            pickedPlaylist = null;
            pickedTrack = null;
        }
    }

    @Override
    public void reload() {
        // Called by SongLoader as it starts; the progress dialog is hidden again in the loadTracks
        // overload below.
        showProgress(R.string.dlg_title_progress_default, R.string.dlg_message_own_tracks_loading);
    }

    @Override
    public void loadTracks(List<Track> tracks, Playlist playlist) {
        hideProgress();
        Bundle params = new Bundle();
        playlist.writeToBundle(params);

        // No tracks found shows an info dialog whose close reopens the editor through
        // dialog_no_own_tracks.
        if (tracks.size() == 0) {
            new DialogBuilder(this)
                    .setExtras(params)
                    .setTitle(R.string.dlg_title_info)
                    .setDialogId(R.id.dialog_no_own_tracks)
                    .setMessage(R.string.dlg_message_own_tracks_not_found)
                    .setType(DialogBuilder.TYPE_SINGLE_BUTTON).show();
            return;
        }

        TrackDialog.showTrackDialog(getString(R.string.dlg_title_track_select_your_own), tracks, params, getSupportFragmentManager().beginTransaction(), R.id.dialog_select_their_own_track);
    }

    @Override
    public Context getContext() {
        return this;
    }

    // Dialog callbacks start

    @Override
    public void onDialogResult(int dialogId, Bundle params) {
        super.onDialogResult(dialogId, params);
        switch (dialogId) {
            // Deletion uses the playlist's media URI as a file URI. The toast and the refreshed
            // list appear even if the delete is interrupted.
            case R.id.dialog_delete_playlist:
                if (params == null) break;
                Playlist playlist = Playlist.readFromBundle(params);
                try {
                    AppUtils.deleteWithRetry(new File(URI.create(playlist.getMediaUri())));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Toast.makeText(getContext(), R.string.toast_playlist_deleted, Toast.LENGTH_SHORT)
                .show();
                showPlaylists();
                break;
            case R.id.dialog_edit_playlist:
                if (params == null) break;
                playlist = Playlist.readFromBundle(params);
                // The playlist file is created from the chosen name. Its URI becomes the media URI
                // before saving, so deletion and edits can find the file.
                File file = AppUtils.createPlaylistFile(this,
                        AppContextProvider.getPlaylistFolder(this), playlist.getName(), "",
                        true);
                if (file == null) {
                    Toast.makeText(this, getText(R.string.err_create_playlist_file), Toast.LENGTH_SHORT).show();
                    break;
                }
                playlist.setMediaUri(Uri.fromFile(file).toString());
                AppUtils.savePlaylist(playlist);
                Toast.makeText(this, R.string.toast_playlist_saved, Toast.LENGTH_SHORT)
                        .show();
                // Rebuilding the list also resets the group entry's name. updateTrackData then
                // pushes the edits to the service if this playlist is playing.
                loadTracks();
                updateTrackData(playlist);
                break;
            case R.id.dialog_input_playlist_name:
                // Unlike the other cases, params is used without a null check. EXTRA_RESULT
                // carries the entered name, and the new playlist starts with no tracks.
                playlist = new Playlist();
                playlist.setName(params.getString("EXTRA_RESULT"));
                playlist.setTracks(new ArrayList<Track>());
                PlaylistEditDialogFragment.newInstance(getString(R.string.dlg_title_playlist_edit),
                        playlist, null, getSupportFragmentManager().beginTransaction(), R.id.dialog_edit_playlist);
                break;
            case R.id.dialog_invalid_track_time:
            case R.id.dialog_no_own_tracks:
                // Both dialogs carry the playlist in their extras, so the editor reopens with it.
                reopenPlaylistEdit(params);
                break;
            case R.id.dialog_manage_playlists:
                loadTracks();
                break;
            case R.id.dialog_read_storage_permission_required:
                // Same request code 12 that onRequestPermissionsResult handles.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 12);
                break;
            case R.id.dialog_select_track:
                // The result holds the picked track, with the playlist nested under EXTRA_PARAMS.
                // Both go into the picked fields before the duration picker opens.
                if (params != null) {
                    Bundle playlistBundle = params.getBundle("EXTRA_PARAMS");
                    pickedPlaylist = Playlist.readFromBundle(playlistBundle);
                    pickedTrack = Track.fromBundle(params);
                    new RadialTimePickerDialogFragment()
                            .setOnTimeSetListener(this)
                            .setOnDismissListener(this)
                            .setStartTime(0, 0)
                            .setForced24hFormat()
                            .setThemeDark(true)
                            .show(getSupportFragmentManager(), "time_picker");
                }
                break;
            case R.id.dialog_select_their_own_track:
                // Same flow as for bundled tracks, for a track found by SongLoader.
                if (params != null) {
                    Bundle playlistBundle = params.getBundle("EXTRA_PARAMS");
                    pickedPlaylist = Playlist.readFromBundle(playlistBundle);
                    pickedTrack = Track.fromBundle(params);
                    new RadialTimePickerDialogFragment()
                            .setOnTimeSetListener(this)
                            .setOnDismissListener(this)
                            .setStartTime(0, 0)
                            .setForced24hFormat()
                            .setThemeDark(true)
                            .show(getSupportFragmentManager(), "time_picker");
                }
                break;
        }
    }

    @Override
    public void onDialogCancel(int dialogId, Bundle params) {
        super.onDialogCancel(dialogId, params);
        // The permission and own-track cases clear pendingPlaylist and then fall through to reopen
        // the editor, as a cancelled bundled-track choice does.
        switch (dialogId) {
            case R.id.dialog_delete_playlist:
                showPlaylists();
                break;
            case R.id.dialog_read_storage_permission_required:
            case R.id.dialog_select_their_own_track:
                pendingPlaylist = null;
            case R.id.dialog_select_track:
                reopenPlaylistEdit(params);
                break;
        }
    }

    /**
     * Reopen the playlist edit dialog
     *
     * @param params
     *            Bundle with the arguments
     */
    private void reopenPlaylistEdit(Bundle params) {
        // Sets pickedPlaylist as a side effect; without extras or a readable playlist no editor
        // opens.
        if (params == null)
            return;
        pickedPlaylist = Playlist.readFromBundle(params);
        if (pickedPlaylist != null) {
            PlaylistEditDialogFragment.newInstance(getString(R.string.dlg_title_playlist_edit), pickedPlaylist, null,
                    getSupportFragmentManager().beginTransaction(), R.id.dialog_edit_playlist);
        }
    }

    private void editPlaylist(Playlist playlist) {
        // Does nothing for null, which lets onResume call it unconditionally.
        if (playlist != null) {
            this.pickedPlaylist = playlist;
            PlaylistEditDialogFragment.newInstance(getString(R.string.dlg_title_playlist_edit),
                    this.pickedPlaylist, null, getSupportFragmentManager().beginTransaction(), R.id.dialog_edit_playlist);
        }
    }

    private void updateClockIcon(boolean isPlaying) {
        // The clock shows stop only while a playlist is playing, which matches the clock button
        // stopping playlists.
        if (isPlaylistActive() && isPlaying) {
            clockImage.setImageResource(R.drawable.stopselector);
        } else {
            clockImage.setImageResource(R.drawable.clockselector);
        }
    }

    private boolean isPlaylistActive() {
        return currentTrack != null && currentTrack.getTrackType() == TrackType.PLAYLIST.getCode();
    }

    /**
     * Handle sleep timer
     */
    private class SleepTimerHandler extends Handler {

        /**
         * endTime is in elapsedRealtime milliseconds. stopSent makes the stop request go out only
         * once per countdown.
         */
        private long endTime = 0;
        private boolean stopSent;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Each tick reads the remaining time again and reposts itself every 200 ms. At
                    // zero the text is hidden and ticking ends, which also ends isCounting.
                    long timeRemaining = Math.max(0, endTime - SystemClock.elapsedRealtime());

                    if (timeRemaining == 0) {
                        stopSent = false;
                        clockText.setVisibility(View.GONE);
                        return;
                    }
                    // Once fewer than 8000 ms remain, a stop with fade out is sent once, while the
                    // display keeps counting down to zero.
                    if(timeRemaining < 8000 && !stopSent) {
                        stopPlayback(true);
                        stopSent = true;
                    }

                    // For example, 65,000 ms left gives 0 h, 1 min and 5 s, shown as 00:01:05.
                    long hours = timeRemaining / DateUtils.HOUR_IN_MILLIS;
                    timeRemaining -= hours * DateUtils.HOUR_IN_MILLIS;
                    long minutes = timeRemaining / DateUtils.MINUTE_IN_MILLIS;
                    timeRemaining -= minutes * DateUtils.MINUTE_IN_MILLIS;
                    long seconds = timeRemaining / DateUtils.SECOND_IN_MILLIS;

                    clockText.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));

                    sendEmptyMessageDelayed(0, 200);
                    break;
            }
        }

        public void scheduleEnd(long time) {
            // A pending tick means a countdown is running, and that countdown is kept rather than
            // replaced.
            if (hasMessages(0)) {
                return;
            }
            endTime = time;
            clockText.setText(null);
            clockText.setVisibility(View.VISIBLE);
            // The first tick runs at once so the text fills without a 200 ms delay.
            sendEmptyMessage(0);
        }

        public void cancelTimer() {
            // Removes the pending tick and hides the text but sends no stop; playback continues.
            removeMessages(0);
            clockText.setVisibility(View.GONE);
            stopSent = false;
        }

        public boolean isCounting() {
            // The text's visibility serves as the timer state, so hiding it elsewhere also ends
            // isCounting.
            return clockText.getVisibility() == View.VISIBLE;
        }
    }

    // Dialog callbacks end

    /**
     * Optimize background image resolution after layout init
     */
    @TargetApi(16)
    private class BackgroundLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private final ImageView imageView;

        public BackgroundLayoutListener(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        public void onGlobalLayout() {

            // Removes itself on the first layout so the decode runs only once; before API 16 the
            // older method name must be used.
            if (Build.VERSION.SDK_INT < 16) {
                imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Stored in the static field so showBackground can use it when no track is selected;
            // this listener does not set it on the view itself.
            cachedBackground = AppUtils.decodeScaledBitmap(getResources(), R.drawable.bg_track_rainpic1,
                    imageView.getWidth(), true);
        }
    }

    @Override
    public void onInventoryChanged() {
        Logger.debug("MainActivity", "Received broadcast notification. Querying inventory.");
        try {
            // Runs after IabBroadcastReceiver reports updated purchases; the same
            // inventoryListener applies the new result.
            iabHelper.queryInventoryAsync(inventoryListener);
        } catch (IabHelper.IabAsyncException e) {
            showError(getString(R.string.iab_query_inventory_async_in_progress));
        }
    }
}
