/*
 * Declares the base for report tabs that reload their data when the user picks a report time
 * range.
 */
package com.meiqia.client.ui.fragment.report;

import com.meiqia.client.model.TimeDesc;
import com.meiqia.client.ui.fragment.BaseFragment;

public abstract class BaseReportFragment extends BaseFragment {

    public abstract void onTimeSelected(TimeDesc customTimeDesc);
}
