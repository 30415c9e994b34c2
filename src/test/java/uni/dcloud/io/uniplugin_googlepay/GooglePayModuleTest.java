/*
 * Drives GooglePayModule's JS-callable methods the way the uni-app host does and checks the global
 * events each call fires, with Play billing served by the in-memory client and reviews by the fake
 * review manager. Each call passes parsed JSON options, idles the main looper so posted callbacks
 * run, and compares only the new events as "name code" strings. The in-memory client keeps owned
 * purchases in static state, so setUp clears it before every test; tests then choose each flow's
 * outcome with payNextFlow and inspect what stays owned.
 */
package uni.dcloud.io.uniplugin_googlepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.InMemoryBillingClient;
import com.android.billingclient.api.Purchase;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GooglePayModuleTest {

    /**
     * Options of a consumable and a subscription; both ids must match entries of the stub's
     * catalogue.json, or pay reports them as not fetched.
     */
    private static final String COINS = "{\"skuId\":\"coins_100\",\"skuType\":\"inapp\"}";
    private static final String VIP = "{\"skuId\":\"vip\",\"skuType\":\"subs\"}";

    private Activity activity;
    private UniSDKInstance instance;
    private GooglePayModule module;

    @Before
    public void setUp() {
        // Owned purchases and the next flow's outcome are static in the in-memory client, so
        // without this a purchase from one test would count as owned in the next.
        InMemoryBillingClient.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = moduleOn(activity);
    }

    /**
     * Also replaces the instance field, so call and lastEventData afterwards read the events of
     * the newest module, not of the one made in setUp.
     */
    private GooglePayModule moduleOn(Context context) {
        instance = new UniSDKInstance(context);
        GooglePayModule newModule = new GooglePayModule();
        newModule.mUniSDKInstance = instance;
        return newModule;
    }

    /** Calls a module method as the host does, idles the main looper and returns the events it fired. */
    private List<String> call(Consumer<JSONObject> method, String options) {
        // Events already recorded are skipped so only this call's come back; e.g. with 2 earlier
        // events and 2 new ones, the sublist covers indices 2 and 3.
        int before = instance.getGlobalEvents().size();
        method.accept(options == null ? null : JSON.parseObject(options));
        // Billing and review callbacks are posted to the main looper; without idling, only events
        // fired before method returns would be seen.
        shadowOf(Looper.getMainLooper()).idle();
        // Each event becomes its name and the data's code, so an outcome such as "payEvent
        // success" compares as one string.
        return instance.getGlobalEvents().subList(before, instance.getGlobalEvents().size()).stream()
                .map(event -> event.name() + " " + event.data().get("code"))
                .collect(Collectors.toList());
    }

    /**
     * Data of the newest event, whichever method fired it; with no events yet, get(-1) throws.
     */
    private Map<String, Object> lastEventData() {
        List<UniSDKInstance.GlobalEvent> events = instance.getGlobalEvents();
        return events.get(events.size() - 1).data();
    }

    @Test
    public void initSettlesPurchasesLeftByEarlierSessions() {
        assertEquals(List.of("initEvent success"), call(module::init, null));
        // Both purchases end PENDING, so this session leaves them owned and unsettled until
        // completePendingPayments turns them PURCHASED.
        InMemoryBillingClient.payNextFlow(true);
        call(module::pay, COINS);
        InMemoryBillingClient.payNextFlow(true);
        call(module::pay, VIP);
        InMemoryBillingClient.completePendingPayments();

        // A fresh module on the same activity plays a later session; its init must consume the
        // consumable, leaving no INAPP purchase, and acknowledge the subscription, which stays
        // owned.
        assertEquals(List.of("initEvent success"), call(moduleOn(activity)::init, null));
        assertTrue(InMemoryBillingClient.ownedPurchases(ProductType.INAPP).isEmpty());
        assertTrue(InMemoryBillingClient.ownedPurchases(ProductType.SUBS).get(0).isAcknowledged());
    }

    @Test
    public void payOpensTheSheetAndAnUnpaidFlowIsCancelled() {
        call(module::init, null);
        // Without payNextFlow the stub's flow ends USER_CANCELED: pay first reports the sheet
        // launched, then the purchase callback reports cancel.
        assertEquals(List.of("payEvent success", "payCallBackEvent cancel"), call(module::pay, COINS));
    }

    @Test
    public void paidPurchasesAreSettledByType() {
        call(module::init, null);
        InMemoryBillingClient.payNextFlow(false);
        assertEquals(List.of("payEvent success", "payCallBackEvent success"), call(module::pay, COINS));
        // The stub numbers orders and tokens from a static count that carries over between tests,
        // so only the prefixes are fixed.
        assertTrue(lastEventData().get("orderId").toString().startsWith("GPA."));
        assertTrue(lastEventData().get("purchaseToken").toString().startsWith("token-"));
        // A paid consumable is consumed, which removes it from the stub's owned purchases.
        assertTrue(InMemoryBillingClient.ownedPurchases(ProductType.INAPP).isEmpty());

        InMemoryBillingClient.payNextFlow(false);
        assertEquals(List.of("payEvent success", "payCallBackEvent success"), call(module::pay, VIP));
        // A paid subscription is acknowledged rather than consumed, so it stays owned.
        assertTrue(InMemoryBillingClient.ownedPurchases(ProductType.SUBS).get(0).isAcknowledged());
    }

    @Test
    public void pendingPurchaseIsReportedButNotSettled() {
        call(module::init, null);
        InMemoryBillingClient.payNextFlow(true);
        assertEquals(List.of("payEvent success", "payCallBackEvent pending"), call(module::pay, COINS));
        Purchase pending = InMemoryBillingClient.ownedPurchases(ProductType.INAPP).get(0);
        assertEquals(Purchase.PurchaseState.PENDING, pending.getPurchaseState());
        assertFalse(pending.isAcknowledged());
        // The pending coins purchase still counts as owned, so the stub's launchBillingFlow
        // refuses the second flow at once and no purchase callback event follows.
        assertEquals(List.of("payEvent BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED"), call(module::pay, COINS));
    }

    @Test
    public void showReviewLaunchesTheReviewFlow() {
        // FakeReviewManager completes the flow without showing anything, so exactly one showReview
        // event is expected.
        assertEquals(List.of("showReview 0"), call(module::showReview, null));
    }

    @Test
    public void closeEndsTheConnection() {
        call(module::init, null);
        call(module::close, null);
        // close ends the connection, so isReady turns false and pay refuses before any flow
        // starts.
        assertEquals(List.of("payEvent BillingClient is not ready; call init first"), call(module::pay, COINS));
    }

    @Test
    public void contextThatIsNotAnActivityIsRefused() {
        GooglePayModule appModule = moduleOn(activity.getApplicationContext());
        // The application context is not an Activity, which both init and showReview require.
        assertEquals(List.of("initEvent context is not an Activity"), call(appModule::init, null));
        assertEquals(List.of("showReview context is not an Activity"), call(appModule::showReview, null));
    }

    @Test
    public void payChecksOptionsReadinessAndProduct() {
        // Before init the client is not ready, so pay refuses even valid options.
        assertEquals(List.of("payEvent BillingClient is not ready; call init first"), call(module::pay, COINS));
        call(module::init, null);
        assertEquals(List.of("payEvent options is null"), call(module::pay, null));
        assertEquals(List.of("payEvent skuId is empty"), call(module::pay, "{\"skuId\":\" \"}"));
        // nope matches no catalogue entry, so the stub returns it as an UnfetchedProduct with
        // PRODUCT_NOT_FOUND, which the module puts into its message.
        assertEquals(List.of("payEvent product not fetched: [UnfetchedProduct{productId='nope', "
                + "productType='inapp', statusCode=3}]"), call(module::pay, "{\"skuId\":\"nope\",\"skuType\":\"inapp\"}"));
        // Any skuType but "inapp" asks for a subscription.
        assertEquals("payEvent success", call(module::pay, "{\"skuId\":\"vip\",\"skuType\":\"sub\"}").get(0));
        // Without skuType a subscription is asked for too; this offer token is accepted for vip,
        // while the unknown one below is refused.
        assertEquals("payEvent success", call(module::pay, "{\"skuId\":\"vip\",\"offerToken\":\"vip-yearly-offer\"}").get(0));
        assertEquals(List.of("payEvent no eligible offerToken for product vip"),
                call(module::pay, "{\"skuId\":\"vip\",\"offerToken\":\"gone-offer\"}"));
    }
}
