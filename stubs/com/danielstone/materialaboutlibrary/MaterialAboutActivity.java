package com.danielstone.materialaboutlibrary;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.danielstone.materialaboutlibrary.items.MaterialAboutItem;
import com.danielstone.materialaboutlibrary.model.MaterialAboutCard;
import com.danielstone.materialaboutlibrary.model.MaterialAboutList;

/**
 * Stand-in for material-about-library: an activity with a toolbar (id R.id.mal_toolbar, title
 * from getActivityTitle(), an up arrow that closes the screen) over a scrolling column (id
 * R.id.mal_recyclerview) of the cards of getMaterialAboutList. It needs a NoActionBar AppCompat
 * theme, since the toolbar becomes the action bar.
 */
public abstract class MaterialAboutActivity extends AppCompatActivity {

    private LinearLayout cardsLayout;

    protected abstract MaterialAboutList getMaterialAboutList(Context context);

    protected abstract CharSequence getActivityTitle();

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private TypedValue themeValue(int attr) {
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(attr, value, true);
        return value;
    }

    private CardView createCardView(MaterialAboutCard card) {
        CardView cardView = new CardView(this);
        cardView.setRadius(dp(4));
        cardView.setCardElevation(dp(2));
        cardView.setUseCompatPadding(true);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, dp(8), 0, dp(8));
        if (card.getTitle() != null) {
            TextView title = new TextView(this);
            title.setText(card.getTitle());
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            title.setTextColor(themeValue(androidx.appcompat.R.attr.colorAccent).data);
            title.setPadding(dp(16), dp(8), dp(16), dp(4));
            content.addView(title);
        }
        for (MaterialAboutItem item : card.getItems()) {
            content.addView(item.createView(this));
        }
        cardView.addView(content);
        return cardView;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        // Styled like the theme's action bar (text colours that go with its colorPrimary).
        int toolbarTheme = themeValue(androidx.appcompat.R.attr.actionBarTheme).resourceId;
        Toolbar toolbar = new Toolbar(toolbarTheme != 0 ? new ContextThemeWrapper(this, toolbarTheme) : this);
        toolbar.setId(R.id.mal_toolbar);
        toolbar.setBackgroundColor(themeValue(androidx.appcompat.R.attr.colorPrimary).data);
        int toolbarHeight = TypedValue.complexToDimensionPixelSize(themeValue(androidx.appcompat.R.attr.actionBarSize).data,
                getResources().getDisplayMetrics());
        root.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, toolbarHeight));

        ScrollView scrollView = new ScrollView(this);
        cardsLayout = new LinearLayout(this);
        cardsLayout.setId(R.id.mal_recyclerview);
        cardsLayout.setOrientation(LinearLayout.VERTICAL);
        cardsLayout.setPadding(dp(4), dp(4), dp(4), dp(4));
        scrollView.addView(cardsLayout, new ScrollView.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.WRAP_CONTENT));
        root.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(root);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getActivityTitle());
    }

    /**
     * The cards are built here, after the subclass' onCreate has finished, so what it sets up
     * there (after super.onCreate) is ready when getMaterialAboutList runs.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        MaterialAboutList list = getMaterialAboutList(this);
        for (MaterialAboutCard card : list.getCards()) {
            cardsLayout.addView(createCardView(card));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
