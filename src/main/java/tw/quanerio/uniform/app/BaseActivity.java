package tw.quanerio.uniform.app;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's activities; they use the support action bar.
 */
public class BaseActivity extends AppCompatActivity {
}
