/*
 * A settings row whose control is a Spinner. It fills the spinner from either of two model kinds,
 * and any other model type throws from the constructor. An OptionSettingItem supplies labels and
 * options at once. An AsyncSettingItem loads them while a progress bar stands in for the spinner.
 * bindAdapter installs the adapter and the initial selection, then attaches the selection listener
 * a second later. That listener forwards each choice to the model's callback and sets a stored
 * WAS_LANGUAGE_CHANGED flag. The next async load to finish reads the flag, moves focus to its
 * spinner and clears it.
 */
package tv.fenlebex.settings.views.settingitem;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.List;

import tv.fenlebex.library.messages.PreferenceKey;
import tv.fenlebex.library.managers.storage.impl.SharedPreferenceStore;
import tv.fenlebex.settings.adapters.SettingsSpinnerAdapter;
import tv.fenlebex.settings.contract.callback.SettingsLoadCallback;
import tv.fenlebex.settings.item.field.option.AsyncSettingItem;
import tv.fenlebex.settings.item.field.option.CallbackSettingItem;
import tv.fenlebex.settings.item.field.option.OptionSettingItem;
import tv.fenlebex.utils.ViewUtils;
import tv.fasternet.stb.R;

public class SettingDropdownItemLayout extends AbstractSettingItemLayout {

    private Spinner spinner;
    private ProgressBar progressBar;
    /**
     * The flag is kept under one fixed preference key, so every dropdown row reads and writes the
     * same value.
     */
    private final SharedPreferenceStore preferenceStore = new SharedPreferenceStore();

    private final CallbackSettingItem callbackItem;

    /**
     * The given layout must contain both spinner and progressBar2, because initSpinner uses both
     * without null checks.
     */
    public SettingDropdownItemLayout(Context context, int layout, CallbackSettingItem model) {
        super(context, layout, model);
        this.callbackItem = model;

        initSpinner();
    }

    public SettingDropdownItemLayout(Context context, CallbackSettingItem model) {
        super(context, R.layout.layout_settings_second_lvl_dropdown, model);
        this.callbackItem = model;

        initSpinner();
    }

    private void initSpinner(){
        spinner = findViewById(R.id.spinner);
        progressBar = findViewById(R.id.progressBar2);
        ViewUtils.setFocusStyle(spinner);

        // Options are already in memory here, so the adapter is bound at once with no loading
        // state.
        if (callbackItem instanceof OptionSettingItem) {
            OptionSettingItem optionModel = (OptionSettingItem) callbackItem;

            bindAdapter(
                    createAdapter(getContext(), optionModel.getOptionLabels()),
                    optionModel,
                    optionModel.getOptions(),
                    optionModel.getSelectedIndex());

        } else if (callbackItem instanceof AsyncSettingItem) {
            // INVISIBLE keeps the spinner's space in the layout while the progress bar shows.
            spinner.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            ((AsyncSettingItem) callbackItem).load(getContext(), new SettingsLoadCallback() {
                @Override
                public void onLoaded(List options, SpinnerAdapter adapter, int selection) {
                    bindAdapter(adapter, callbackItem, options, selection);
                    // The flag may have been set by a selection in any dropdown row. The first
                    // async load to finish afterwards takes focus and clears it.
                    if (getOnLanguageChangeState()) {
                        spinner.requestFocus();
                        setOnLanguageChangeState(false);
                    }
                }

                @Override
                public void onEmpty() {
                    // An empty load hides both views, leaving only the title visible.
                    spinner.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            });

        } else {
            // Thrown from the constructor, so the row is never created for an unsupported model
            // type.
            throw new IllegalArgumentException("invalid type of dropdownSettingItem!");
        }
    }

    /**
     * Public and static, so other code can build an adapter with the same item and dropdown
     * layouts.
     */
    public static SpinnerAdapter createAdapter(Context context, List<String> optionLabels){
        SettingsSpinnerAdapter adapter = new SettingsSpinnerAdapter(context, R.layout.better_simple_spinner_item, optionLabels);
        adapter.setDropDownViewResource(R.layout.better_simple_spinner_dropdown_item);
        return adapter;
    }

    private void bindAdapter(SpinnerAdapter adapter, CallbackSettingItem model, List<?> options, int selectedIndex) {
        spinner.setAdapter(adapter);
        spinner.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        // The index is applied only when it fits the list. With 3 options, index 2 is selected,
        // while 3 or -1 leave the spinner's own default.
        if (options.size() > selectedIndex && selectedIndex != -1) {
            spinner.setSelection(selectedIndex);
        }

        // the listener is attached later so the initial selection does not trigger the callback
        spinner.postDelayed(() -> setItemSelectionListener(model, options), 1000);
    }

    /**
     * position indexes options directly, so options must list the same items in the same order as
     * the adapter. Setting this listener replaces any earlier one.
     */
    private void setItemSelectionListener(CallbackSettingItem model, List options) {
        this.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (model.getCallback() != null) {
                    // The callback gets both the position and the matching option object. Every
                    // such selection then marks the flag for the next async load.
                    model.getCallback().onLoaded(position, options.get(position));
                    setOnLanguageChangeState(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                if (callbackItem.getCallback() != null) {
                    callbackItem.getCallback().onEmpty();
                }
            }
        });
    }

    @Override
    protected void focusContent() {
        spinner.requestFocus();
    }

    @Override
    public boolean isFocused() {
        return this.spinner != null && spinner.isFocused();
    }

    public Spinner getActionView() {
        return spinner;
    }

    /**
     * Written through the context to the shared WAS_LANGUAGE_CHANGED key, so the value lasts
     * beyond this row.
     */
    private void setOnLanguageChangeState(Boolean wasLanguageChanged) {
        preferenceStore.putBoolean(wasLanguageChanged, PreferenceKey.WAS_LANGUAGE_CHANGED.toString(), getContext());
    }

    private boolean getOnLanguageChangeState() {
        return preferenceStore.getBoolean(PreferenceKey.WAS_LANGUAGE_CHANGED.toString(), getContext());
    }
}
