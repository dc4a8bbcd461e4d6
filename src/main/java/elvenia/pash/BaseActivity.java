package elvenia.pash;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import elvenia.pash.helper.ModelHelper;

/**
 * Shared state of every screen: the activity as context, the default SharedPreferences that the
 * receivers and services read too, an editor for them, and a ModelHelper.
 */
public class BaseActivity extends Activity {

    protected Context context;
    protected SharedPreferences prefs;
    protected SharedPreferences.Editor edit;
    protected ModelHelper modelHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        edit = prefs.edit();
        modelHelper = new ModelHelper();
    }
}
