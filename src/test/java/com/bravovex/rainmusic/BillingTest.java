/*
 * Drives MainActivity's in-app billing through Device. What the store answers decides whether the
 * ad banner shows, what the remove-ads menu item reports, and whether setup fails when the billing
 * service can't be bound. One test checks that a playlist started from the playlists dialog is
 * broadcast as ACTION_PLAY only after the loaded interstitial closes. The last test uses IabHelper
 * directly against SellingStore and a freshly generated RSA key, to check request-code matching,
 * the one-async-operation rule and signature checks.
 */
package com.bravovex.rainmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.bravovex.rainmusic.activities.MainActivity;
import com.bravovex.rainmusic.iap.IabHelper;
import com.bravovex.rainmusic.iap.Purchase;
import com.bravovex.rainmusic.model.Playlist;
import com.bravovex.rainmusic.model.Track;
import com.bravovex.rainmusic.storage.AppContextProvider;
import com.bravovex.rainmusic.support.AppUtils;
import com.bravovex.rainmusic.type.TrackType;
import com.bravovex.rainmusic.viewholders.PlaylistItemHolder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** Remove ads, the interstitial before a playlist plays, and the billing helper's rules */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Device registers its store for this action with the package com.android.vending, helperRules
     * rebinds it to SellingStore, and noStoreShowsSetupProblem makes it unbindable.
     */
    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

    /**
     * Finds the default alert by the tag built from its layout id and returns its message text. It
     * returns null when there is no such fragment, no dialog, or the dialog isn't showing, and the
     * tests read null as "no error reported".
     */
    private static String alert(MainActivity activity) {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("DialogAlert_" + R.id.dialog_default_alert);
        if (f == null || f.getDialog() == null || !f.getDialog().isShowing()) {
            return null;
        }
        return ((TextView) f.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Presses the alert's positive button and idles, so the dismissal and whatever follows it run
     * before the next assertion. The alert must exist: a missing fragment throws
     * NullPointerException here.
     */
    private static void pressOk(MainActivity activity, Device device) {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("DialogAlert_" + R.id.dialog_default_alert);
        f.getDialog().findViewById(R.id.btnPositive).performClick();
        device.idle();
    }

    @Test
    public void unpaidKeepsAdsAndPurchaseRefusalShowsError() {
        Device device = new Device();
        MainActivity activity = device.start();
        View banner = activity.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner starts VISIBLE because no purchase is owned, and no alert means setup and the
        // first inventory read reported nothing.
        assertNull("setup and inventory succeed", alert(activity));

        // the store refuses the purchase; the helper is free again afterwards
        for (int i = 0; i < 2; i++) {
            shadowOf(activity).clickMenuItem(R.id.remove_ads);
            device.idle();
            String message = alert(activity);
            assertNotNull(message);
            // The error string is formatted with an empty argument, so only its fixed part must
            // appear; the store's own reason, "Item unavailable", is checked on the next line.
            assertTrue(message, message.contains(activity.getString(R.string.iab_purchase_error, "")));
            assertTrue(message, message.contains("Item unavailable"));
            pressOk(activity, device);
        }
        assertEquals(View.VISIBLE, banner.getVisibility());

        // the store tells of a purchase made elsewhere: the inventory is read again
        device.store.setOwned("remove_ads");
        // The broadcast itself changes nothing at the store; setOwned beforehand is what the
        // re-read inventory finds. The banner then becomes INVISIBLE, not GONE.
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        device.idle();
        assertEquals(View.INVISIBLE, banner.getVisibility());
    }

    @Test
    public void ownedRemoveAdsHidesBannerAndMenuSaysAlready() {
        Device device = new Device();
        device.store.setOwned("remove_ads");
        MainActivity activity = device.start();
        // Owning the SKU before start hides the banner from the first inventory read, with no
        // alert shown.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertNull(alert(activity));

        shadowOf(activity).clickMenuItem(R.id.remove_ads);
        device.idle();
        // Pressing the menu item then shows the complaint text wrapped around the already-paid
        // message.
        assertEquals(activity.getString(R.string.iab_complain,
                activity.getString(R.string.iab_already_payed_for_removing_ads)), alert(activity));
    }

    @Test
    public void noStoreShowsSetupProblem() {
        Device device = new Device();
        // Marking the bind action unbindable makes the billing bind fail, and the helper's setup
        // failure shows up as an alert.
        shadowOf(device.app).declareActionUnbindable(BIND);
        MainActivity activity = device.start();
        String message = alert(activity);
        assertNotNull(message);
        assertTrue(message, message.contains(activity.getString(R.string.iab_problem_setting_up, "")));
    }

    @Test
    public void playlistPlaysAfterInterstitialCloses() {
        Device device = new Device();
        MainActivity activity = device.start();

        // A one-sound playlist saved into the app's playlist folder, so that the playlists dialog
        // lists it.
        Track sound = new Track();
        sound.setName("Country rain");
        sound.setTrackType(TrackType.AUDIO_RES.getCode());
        sound.setImageName("bg_track_rainpic1");
        sound.setSoundName("countryrain");
        sound.setMediaUri("countryrain");
        sound.setDuration(60000L);
        sound.setEnabled(true);
        Playlist playlist = new Playlist();
        playlist.setName("Night");
        playlist.getTracks().add(sound);
        playlist.setMediaUri(Uri.fromFile(AppUtils.createPlaylistFile(activity,
                AppContextProvider.getPlaylistFolder(activity), "Night", "", true)).toString());
        assertTrue(AppUtils.savePlaylist(playlist));

        // watch the interstitial's close, and what was started before it
        InterstitialAd ad = ReflectionHelpers.getField(activity, "interstitialAd");
        assertTrue(ad.isLoaded());
        // The app's own listener is read from the ad's private field and wrapped. On close, the
        // wrapper first drains the service intents started so far, then forwards the close to the
        // app. An ACTION_PLAY among the drained intents would mean playback began before the ad
        // closed.
        final AdListener appListener = ReflectionHelpers.getField(ad, "listener");
        final List<Intent> startedBeforeClose = new ArrayList<>();
        // One-element arrays let the anonymous classes and lambdas change values captured from the
        // test method.
        final boolean[] closed = {false};
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                closed[0] = true;
                while (shadowOf(device.app).peekNextStartedService() != null) {
                    startedBeforeClose.add(shadowOf(device.app).getNextStartedService());
                }
                appListener.onAdClosed();
            }
        });
        final List<Track> played = new ArrayList<>();
        // Collects every track the app broadcasts locally as ACTION_PLAY, rebuilt from the intent
        // by Track.fromIntent.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                played.add(Track.fromIntent(intent));
            }
        }, new IntentFilter("ACTION_PLAY"));

        activity.findViewById(R.id.playlistImage).performClick();
        device.idle();
        DialogFragment list = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("DialogPlaylists_" + R.id.dialog_manage_playlists);
        RecyclerView recycler = list.getDialog().findViewById(R.id.rvPlaylists);
        // The list is measured and laid out by hand at 480 by 800 so that its rows get view
        // holders; before layout, findViewHolderForAdapterPosition has nothing to return.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        // The saved playlist is expected at adapter position 1, and its label is checked before
        // its play button is pressed.
        PlaylistItemHolder row = (PlaylistItemHolder) recycler.findViewHolderForAdapterPosition(1);
        assertEquals("Night", row.playlistNameLabel.getText().toString());
        row.playButton.performClick();
        device.idle();

        // Only one track must be broadcast, a PLAYLIST named "Night". The spinner's first row then
        // shows that name.
        assertTrue("the interstitial was shown and closed", closed[0]);
        for (Intent intent : startedBeforeClose) {
            assertFalse("played before the ad closed", "ACTION_PLAY".equals(intent.getAction()));
        }
        assertEquals(1, played.size());
        assertEquals(TrackType.PLAYLIST.getCode(), played.get(0).getTrackType());
        assertEquals("Night", played.get(0).getDisplayName());
        assertEquals("Night", ((Spinner) activity.findViewById(R.id.spTracks)).getItemAtPosition(0).toString());
    }

    /** A store that hands out a buy intent, so the purchase flow reaches handleActivityResult */
    private static class SellingStore extends IInAppBillingService.Stub {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            return new Bundle();
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            // Only BUY_INTENT is filled. Its PendingIntent wraps an empty Intent and carries
            // FLAG_IMMUTABLE, because newer platform levels require a mutability flag.
            Bundle result = new Bundle();
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(
                    RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return result;
        }
    }

    @Test
    public void helperRules() throws Exception {
        Device device = new Device();
        MainActivity activity = device.start();
        // Rebinds the billing action after the activity has started, so the helper created below
        // binds to SellingStore.
        shadowOf(device.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new SellingStore());
        // The Base64 of the public key's X.509 encoding becomes the helper's key, and the private
        // key signs the purchase data below, so verification checks a real signature.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        IabHelper helper = new IabHelper(activity, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        final boolean[] setUp = {false};
        helper.startSetup(result -> setUp[0] = result.isSuccess());
        // Idling lets the bind connect and setup finish, and only then has the callback set
        // setUp[0].
        device.idle();
        assertTrue(setUp[0]);

        String json = "{\"orderId\":\"1\",\"productId\":\"remove_ads\",\"purchaseTime\":1,\"purchaseState\":0}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        String good = Base64.getEncoder().encodeToString(signer.sign());
        // sign() resets the Signature to the state after initSign, so forged is a valid signature,
        // but of the altered JSON rather than the JSON actually delivered.
        signer.update(json.replace("remove_ads", "other").getBytes(StandardCharsets.UTF_8));
        String forged = Base64.getEncoder().encodeToString(signer.sign());

        final Purchase[] bought = {null};
        // There are three cases: a matching signature, one made over other data, and an empty one.
        // Each must still deliver the purchase, and only the first may verify.
        for (String signature : new String[]{good, forged, ""}) {
            bought[0] = null;
            helper.launchPurchaseFlow(activity, "remove_ads", 10001, (result, purchase) -> bought[0] = purchase, "");
            try {
                // While the purchase flow is open a second async call must throw
                // IabAsyncException. If it ran anyway, its callback would fail the test.
                helper.queryInventoryAsync((result, inventory) -> fail("ran beside the purchase"));
                fail("a second async operation must be refused");
            } catch (IabHelper.IabAsyncException expected) {
                // the purchase flow runs
            }
            Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
            // Request code 10002 isn't the flow's, so the helper returns false and leaves the flow
            // open. Code 10001 matches, so it returns true and hands the parsed purchase to the
            // listener.
            assertFalse(helper.handleActivityResult(10002, Activity.RESULT_OK, data));
            assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, data));
            assertEquals("remove_ads", bought[0].getSku());
            // == compares references, which works here because the loop walks the same String
            // objects, so only the good signature gives true.
            assertEquals(signature == good, bought[0].verifySignature());
        }
    }
}
