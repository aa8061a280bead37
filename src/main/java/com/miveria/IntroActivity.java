package com.miveria;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.miveria.adapters.IntroAdapter;
import com.miveria.models.SecureCallContext;
import com.miveria.utilities.Utils;

/**
 * The intro pages shown on first start. The button under them moves to the next page; on the last
 * page it finishes the intro and connects, which registers the client. Once registration has given
 * the app its number, the main screen opens.
 */
public class IntroActivity extends AppCompatActivity implements SecureCallContext.SecureCallContextIntroEvents {

    private ViewPager _viewPager;
    private IntroAdapter _introAdapter;
    private Button _nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        _introAdapter = new IntroAdapter(getSupportFragmentManager());
        _viewPager = (ViewPager) findViewById(R.id.activity_intro_view_pager);
        _viewPager.setAdapter(_introAdapter);

        _nextButton = (Button) findViewById(R.id.activity_intro_next_button);
        _nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int page = _viewPager.getCurrentItem();
                // Every page before the last only turns the page.
                if (page < _introAdapter.getCount() - 1) {
                    _viewPager.setCurrentItem(page + 1);
                    return;
                }

                SecureCallSettings settings = SecureCallSettings.getInstance();
                // Saved before connecting, so MainActivity no longer sends the user back to the
                // intro.
                settings.setIsIntroFinished(true);
                settings.commit();

                // Attached before connect so the registration callback cannot arrive before a
                // listener exists.
                SecureCallContext.getInstance().attachIntroEvents(IntroActivity.this);
                SecureCallContext.getInstance().connect();
            }
        });

        _viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateNextButton(position);
            }
        });
        // Sets the label for the starting page, since the listener fires only on later page
        // changes.
        updateNextButton(_viewPager.getCurrentItem());
    }

    /**
     * The last page's button starts the app instead of turning the page.
     */
    private void updateNextButton(int position) {
        _nextButton.setText(position < _introAdapter.getCount() - 1 ? R.string.intro_next : R.string.intro_start);
    }

    /**
     * Called from the connection's thread once registration has stored the number.
     */
    @Override
    public void onRegistrationComplete(final String localNumber) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Detached so a later registration does not open the main screen again.
                SecureCallContext.getInstance().attachIntroEvents(null);

                String text = String.format(getResources().getString(R.string.intro_your_number), Utils.formatSecureCallNumber(localNumber));
                // Uses the application context because this activity finishes right after.
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();

                Intent intent = new Intent(IntroActivity.this, MainActivity.class);
                startActivity(intent);
                // Finished so back does not return to the intro.
                finish();
            }
        });
    }
}
