/*
 * Runs every line against one module and one UniSDKInstance, so purchases made and events fired by
 * earlier lines stay in effect for later ones. Nothing is caught: a bad line or a failing call
 * ends the run with its exception, and lines after it never run.
 */
package uni.dcloud.io.uniplugin_googlepay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The start: plays the uni-app host under Robolectric. Reads the calls file named by -Dcalls, one call
 * a line (a method name, then optional JSON options), calls the module's @UniJSMethod method of that
 * name, idles the main looper and prints each global event. Not part of the default test run:
 * mvn -q test -Dtest=GooglePayExample -Dcalls=example.calls
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePayExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UniSDKInstance instance = new UniSDKInstance(activity);
        GooglePayModule module = new GooglePayModule();
        module.mUniSDKInstance = instance;

        int printed = 0;
        // readAllLines reads the whole file before any call runs; without -Dcalls, getProperty
        // gives null and Paths.get throws.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) {
                continue;
            }
            // The limit of 2 keeps the JSON options whole even when they contain spaces, e.g. pay
            // {"skuId": "vip"} splits into pay and {"skuId": "vip"}.
            String[] call = line.trim().split("\\s+", 2);
            // Only public methods taking a single JSONObject are found; any other name throws
            // NoSuchMethodException.
            Method method = GooglePayModule.class.getMethod(call[0], JSONObject.class);
            if (!method.isAnnotationPresent(UniJSMethod.class)) {
                throw new IllegalArgumentException(call[0] + " is not a @UniJSMethod");
            }
            System.out.println("> " + line.trim());
            // A line with only a method name passes null options.
            method.invoke(module, call.length > 1 ? JSON.parseObject(call[1]) : null);
            // The in-memory billing client posts its callbacks to the main looper, so idling here
            // runs them before this line's events are printed.
            shadowOf(Looper.getMainLooper()).idle();

            List<UniSDKInstance.GlobalEvent> events = instance.getGlobalEvents();
            // printed carries over between lines, so each event is printed once, right after the
            // line that fired it.
            for (; printed < events.size(); printed++) {
                System.out.println(events.get(printed).name() + " " + JSON.toJSONString(events.get(printed).data()));
            }
        }
    }
}
