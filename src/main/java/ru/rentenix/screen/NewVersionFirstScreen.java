package ru.rentenix.screen;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import ru.rentenix.R;
import ru.rentenix.util.Utils;

/**
 * Shown instead of the app when it is older than the minimum version of the global config. The
 * only way on is the market; the screen stays, and Back closes the app.
 */
public class NewVersionFirstScreen extends BaseScreen implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_version_first_screen);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        initializeViews();
    }

    @Override
    protected int getScreenTitle() {
        return R.string.update_title;
    }

    @Override
    protected void initializeViews() {
        TextView text = (TextView) findViewById(R.id.text);
        String version = api.getGlobalConfig() != null ? api.getGlobalConfig().getRenteNixVersion().getVersion() : "";
        text.setText(getString(R.string.new_version_text, version));
        Button updateBtn = (Button) findViewById(R.id.updateBtn);
        updateBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Utils.startMarket(this);
    }
}
