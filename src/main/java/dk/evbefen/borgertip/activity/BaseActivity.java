package dk.evbefen.borgertip.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common superclass of the app's screens that show a Toolbar as their action bar.
 */
public class BaseActivity extends AppCompatActivity {
}
