package common;

import androidx.appcompat.app.AppCompatActivity;

import com.ralnevex.nosoundsringtones.MyApplications;

/**
 * The app's base screen: records when the app was last active.
 */
public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onResume() {
        super.onResume();
        MyApplications.getInstance().lastActiveTime = System.currentTimeMillis();
    }
}
