/*
 * Runs a location pre-check: it shows a spinning indicator, asks for permissions and, once they
 * are granted, runs the pre-check client on a background thread. The client's finish and error
 * callbacks and a denied permission all end in finishWithLocation. That method returns
 * PRE_CHECK_RESULT, adding a "country-state" code only when both parts are present. MainActivity
 * reads the code in onActivityResult and passes it to the entry point service.
 */
package co.uk.priririo.sports.betway.cap;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.velvetec.precheck.client.VelveTecPreCheckClient;
import com.velvetec.precheck.client.VelveTecPreCheckClientListener;
import com.velvetec.precheck.client.IVelveTecPreCheckClient;

import app.res.Layouts;
import app.res.ViewIds;

import app.permission.PermissionRequester;

public class PreCheckActivity extends AppCompatActivity implements VelveTecPreCheckClientListener {

    /**
     * Used as the result code, not a request code. MainActivity's switch tells it apart from
     * RetryActivity's 100.
     */
    public static final int PRE_CHECK_RESULT = 101;
    static final String LOCATION_CODE = "LOCATION_CODE";
    private IVelveTecPreCheckClient velveTecClient;

    private void startPreCheck() {
        // check runs off the main thread so the client's work does not block the UI. The null
        // check covers a client that was never created.
        Thread checkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (velveTecClient != null) {
                    velveTecClient.check(PreCheckActivity.this);
                }
            }
        });
        checkThread.start();
    }

    private String buildLocationCode(String countryCode, String stateCode) {
        // Any null or empty part gives null. For example, "US" with "" gives null, while "US" with
        // "NJ" gives "US-NJ".
        if (countryCode == null
                || stateCode == null
                || countryCode.isEmpty()
                || stateCode.isEmpty()) {
            return null;
        }

        String locationCode = countryCode + "-" + stateCode;
        Log.d("PreCheckActivity", "User state code is : " + locationCode);
        return locationCode;
    }

    private void finishWithLocation(String countryCode, String stateCode) {
        Log.d("PreCheckActivity", "Hide Loading Dialog");
        Intent intent = new Intent();
        String locationCode = buildLocationCode(countryCode, stateCode);
        if (locationCode != null) {
            intent.putExtra(LOCATION_CODE, locationCode);
        }
        // The same result code is returned with or without a code, so MainActivity resolves the
        // entry point either way.
        setResult(PRE_CHECK_RESULT, intent);
        finish();
    }

    private void onPermissionResult(boolean granted) {
        if (granted) {
            // The client is created only after the permission is granted. A denial skips the check
            // and finishes with no code.
            velveTecClient = new VelveTecPreCheckClient(this, "", "", "");
            startPreCheck();
        } else {
            finishWithLocation(null, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activityPreCheck);
        ImageView imageView = findViewById(ViewIds.loadingSpinner);
        RotateAnimation rotate = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(500);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        imageView.startAnimation(rotate);
        // Registered on this activity's own result registry during onCreate, before the activity
        // starts. onPermissionResult receives the outcome.
        PermissionRequester permissionRequester =
                new PermissionRequester(this, getActivityResultRegistry(),
                        this,  this::onPermissionResult);
        permissionRequester.requestPermissions();
    }

    @Override
    public void onError(int errorCode) {
        // Errors finish with no location code. The error code itself is not forwarded.
        finishWithLocation(null, null);
    }

    @Override
    public void onFinish(String transactionID, String requestID, String userStateCode, String userCountryCode, String operatingStateCode, String operatingCountryCode) {
        String status = "transactionID: " + transactionID + "\n" +
                "requestID: " + requestID + "\n" +
                "userStateCode: " + userStateCode + "\n" +
                "userCountryCode: " + userCountryCode + "\n" +
                "operatingStateCode: " + operatingStateCode + "\n" +
                "operatingCountryCode: " + operatingCountryCode;
        Log.d("PreCheckActivity", "Status" + status);
        // Only the user country and state codes are returned. The operating codes are logged only.
        finishWithLocation(userCountryCode, userStateCode);
    }

}
