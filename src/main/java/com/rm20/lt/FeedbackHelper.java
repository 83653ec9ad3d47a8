package com.rm20.lt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import com.rm20.lt.database.PlaceDao;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class FeedbackHelper {

    private static boolean sending = false;

    public static void sendFeedback(Activity activity) {
        if (sending) return;
        sending = true;
        try {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "LT Free feedback for v20.101.1507");
            String text =  "\n\n\n\n\n----------------------------------\nPLEASE DO NOT EDIT BELOW THIS LINE\n----------------------------------\n\n\n"
                    + "App Variant:  London Travel Free"
                    + "\nApp Version:  2004101507(20.101.1507)"
                    + "\nDB Version:   " + PlaceDao.getVersion() + " (" + PlaceDao.getPublicVersion() + ")";

            File screenshotImageFile = saveScreenshotFile(MainActivity.getInstance());
            final ArrayList<Uri> attachmentUris = new ArrayList<>();
            File sharedDirectory = new File(activity.getCacheDir(), "shared");
            File versionInfoFile = new File(sharedDirectory, "versioninfo.txt");
            AppUtils.writeTextFile(versionInfoFile, text);
            attachmentUris.add(FileProvider.getUriForFile(activity.getBaseContext(), "com.toson.londontransportfree.provider", versionInfoFile));
            if (screenshotImageFile != null) attachmentUris.add(FileProvider.getUriForFile(activity.getBaseContext(), "com.toson.londontransportfree.provider", screenshotImageFile));
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, attachmentUris);
            activity.startActivity(Intent.createChooser(emailIntent, "Send Feedback"));
        } catch (Exception ex) { Logger.logError("feedback", ex); }
        sending = false;
    }

    public static AlertDialog createFeedbackDialog(final Activity activity) {
        DialogInterface.OnClickListener clickListener = (dialogInterface, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: sendFeedback(activity);break;
                case DialogInterface.BUTTON_NEUTRAL: break;
                case DialogInterface.BUTTON_NEGATIVE: LTApp.preferences.setShakeAction("disabled"); break;
            }
        };
        return new AlertDialog.Builder(activity)
                .setTitle("Feedback")
                .setMessage("Would you like to send feedback about this app?")
                .setPositiveButton("Send", clickListener)
                .setNeutralButton("Not Now", clickListener)
                .setNegativeButton("Never", clickListener)
                .create();
    }

    public static Bitmap takeScreenshot(Activity activity) {
        if (activity == null) return null;
        try {
            View rootView = activity.getWindow().getDecorView();
            Bitmap rootBitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(rootBitmap);
            if (rootView.getBackground() != null) rootView.getBackground().draw(canvas);
            else canvas.drawColor(Color.WHITE);
            rootView.draw(canvas);
            return rootBitmap;
        }
        catch (Exception ex) { Logger.logError("getScreenshot", ex); return null; }
    }

    private static File saveScreenshotFile(Activity activity) {
        try {
            Bitmap bitmap = takeScreenshot(activity);
            if (bitmap == null) return null;
            File imagePath = new File(activity.getCacheDir(), "shared");
            File imageFile = new File(imagePath, "screenshot.png");
            imageFile.getParentFile().mkdirs();
            FileOutputStream stream = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
            stream.close();
            return imageFile;
        } catch (Exception e) { Logger.logError("getScreenshotFile", e); } return null;
    }
}
