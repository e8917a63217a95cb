/*
 * Resolves the splash drawable and the network_security_config XML through getIdentifier, and
 * opens resources/splash.png from assets. It checks that each one exists and that both images
 * decode.
 */
package com.cydara.cueme.workbench.cuemelauncher;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The assets and resources the start looks up by name, built as MainActivityDelegate reads them. */
@RunWith(RobolectricTestRunner.class)
public class PrepackageAssetsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void splashArtAndNetworkConfigResolveByName() throws Exception {
        String pkg = context.getPackageName();
        // getIdentifier answers 0 when no resource with that name and type exists in the package.
        int drawable = context.getResources().getIdentifier("splash", "drawable", pkg);
        assertNotEquals(0, drawable);
        // decodeResource and decodeStream return null for data they cannot decode, so these checks
        // show the files are real images.
        assertNotNull(BitmapFactory.decodeResource(context.getResources(), drawable));
        // AssetManager.open throws IOException when the asset path is missing.
        assertNotNull(BitmapFactory.decodeStream(context.getAssets().open("resources/splash.png")));
        assertNotEquals(0, context.getResources().getIdentifier("network_security_config", "xml", pkg));
    }
}
