package ru.rentenix.screen;

import ru.rentenix.R;

/**
 * The bonus programme page: how to spend bonuses ("spent_earn" true) or how to earn them (false).
 */
public class BonusesInfoScreen extends WebViewScreen {

    @Override
    protected int getScreenTitle() {
        return getIntent().getBooleanExtra("spent_earn", false) ? R.string.how_to_spend_bonuses : R.string.how_to_earn_bonuses;
    }
}
