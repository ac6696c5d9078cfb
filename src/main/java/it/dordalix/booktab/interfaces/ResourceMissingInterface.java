/*
 * Declares missing-resource handling: starting a resource download for a unit, reporting success
 * or failure by URL, showing a downloading view, finishing, and returning the unit.
 */
package it.dordalix.booktab.interfaces;

import android.view.View;

import it.dordalix.booktab.element.Resource;
import it.dordalix.booktab.element.UnitBase;

public interface ResourceMissingInterface {
    public void startDownloadResource(UnitBase unit, Resource res);

    public void onResourceDownloaded(String url);

    public void onResourceDownloadFailed(String url);

    public void showFragmentDownloading(String url, View rootView);

    public void finishActivity();

    public UnitBase getUnit();
}
