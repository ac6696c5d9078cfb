/*
 * Empty abstract Fragment base type, adding no members to Fragment.
 */
package it.dordalix.booktab.fragments;

import android.app.Fragment;

public abstract class BTExcercise extends Fragment {
}
