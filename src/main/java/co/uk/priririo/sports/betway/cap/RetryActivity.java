/*
 * Shows a retry screen. Its retry button returns RETRY_RESULT, which makes MainActivity resolve
 * the entry point again. When the caller passed a non-empty "serverUrl" extra, a second button
 * opens that URL in an external app. Both buttons get rectangular backgrounds with an 8-pixel
 * corner radius.
 */
package co.uk.priririo.sports.betway.cap;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.res.AppColors;
import app.res.ViewIds;
import app.res.Layouts;

public class RetryActivity extends AppCompatActivity {

    public static final int RETRY_RESULT = 100;

    private void styleButton(Button button, int backgroundColor) {
        GradientDrawable buttonShape = new GradientDrawable();
        buttonShape.setShape(GradientDrawable.RECTANGLE);
        float cornerRadius = 8.0f;
        buttonShape.setCornerRadius(cornerRadius);
        buttonShape.setColor(backgroundColor);
        button.setBackground(buttonShape);
    }

    /**
     * Leaving with back returns RESULT_CANCELED instead, which MainActivity's switch ignores.
     */
    private void onRetryClicked(View view) {
        Intent intent = new Intent();
        setResult(RETRY_RESULT, intent);
        finish();
    }

    private void openUrlInBrowser(String url, View view) {
        // ACTION_VIEW hands the URL to whichever app handles it, and this screen stays open.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activityRetry);
        Button retryLoadingButton = findViewById(ViewIds.retryButton);
        int backgroundColor = ContextCompat.getColor(this, AppColors.buttonBackground);
        styleButton(retryLoadingButton, backgroundColor);
        retryLoadingButton.setOnClickListener(this::onRetryClicked);
        Intent intent = getIntent();
        String serverUrl = intent.getStringExtra("serverUrl");
        Button openInBrowserButton = findViewById(ViewIds.openInBrowserButton);
        // A null or empty URL hides the browser button and skips styling it and wiring its click
        // handler.
        if (TextUtils.isEmpty(serverUrl)) {
            openInBrowserButton.setVisibility(View.GONE);
            return;
        }
        openInBrowserButton.setVisibility(View.VISIBLE);
        // Semi-transparent grey: the leading 54 is the alpha byte in ARGB.
        int backgroundGreyColor = Color.parseColor("#54999999");
        styleButton(openInBrowserButton, backgroundGreyColor);
        openInBrowserButton.setOnClickListener(v -> openUrlInBrowser(serverUrl, v));
    }
}
