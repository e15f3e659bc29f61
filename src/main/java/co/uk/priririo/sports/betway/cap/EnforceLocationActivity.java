package co.uk.priririo.sports.betway.cap;

import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import app.permission.PermissionRequester;
import app.res.Layouts;
import app.res.ViewIds;

/**
 * Asks the user for the location permissions. Granted closes the screen; denied leaves it open so
 * the user can ask again.
 */
public class EnforceLocationActivity extends AppCompatActivity {

    private void onPermissionResult(boolean granted) {
        if (granted) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activityEnforceLocation);
        // The requester registers its launchers here, before the activity is started.
        PermissionRequester permissionRequester =
                new PermissionRequester(this, getActivityResultRegistry(), this, this::onPermissionResult);
        Button button = findViewById(ViewIds.enforceLocationButton);
        button.setOnClickListener(v -> permissionRequester.requestPermissions());
    }
}
