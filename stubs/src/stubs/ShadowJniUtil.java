package stubs;

import com.cydelix.tangphone.JniUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Qt C++ layer's side of JniUtil.callNativeProcessPush (see QtLayer).
 */
@Implements(JniUtil.class)
public class ShadowJniUtil {
    @Implementation
    protected static void callNativeProcessPush(String jsonMessage) {
        QtLayer.call("callNativeProcessPush", jsonMessage);
    }
}
