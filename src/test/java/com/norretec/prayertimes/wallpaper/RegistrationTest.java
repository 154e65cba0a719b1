/*
 * Reads the packaged manifest through the package manager, as the wallpaper picker does. Exactly
 * one service must answer the WallpaperService action: MainService, guarded by BIND_WALLPAPER. Its
 * wallpaper metadata, parsed into WallpaperInfo, must name MainSettings as the settings activity
 * and carry the app_desc string as the description. MainSettings must be exported.
 */
package com.norretec.prayertimes.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The packaged manifest registers the wallpaper and its settings for the wallpaper picker. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
  @Test
  public void manifestDeclaresTheWallpaperServiceAndItsSettings() throws Exception {
    Context context = Preview.context();
    PackageManager packageManager = context.getPackageManager();
    // GET_META_DATA is needed, since WallpaperInfo below is built from the service's metadata.
    List<ResolveInfo> wallpapers = packageManager.queryIntentServices(
        new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);

    assertEquals(1, wallpapers.size());
    assertEquals(MainService.class.getName(), wallpapers.get(0).serviceInfo.name);
    assertEquals(Manifest.permission.BIND_WALLPAPER, wallpapers.get(0).serviceInfo.permission);

    // The constructor parses the service's wallpaper metadata and throws if it is missing or
    // malformed.
    WallpaperInfo wallpaper = new WallpaperInfo(context, wallpapers.get(0));

    assertEquals(MainSettings.class.getName(), wallpaper.getSettingsActivity());
    assertEquals(context.getString(R.string.app_desc),
        wallpaper.loadDescription(packageManager).toString());
    // The picker runs in another process, so the settings activity must be exported to be opened
    // from it.
    assertTrue(packageManager.getActivityInfo(
        new ComponentName(context, MainSettings.class), 0).exported);
  }
}
