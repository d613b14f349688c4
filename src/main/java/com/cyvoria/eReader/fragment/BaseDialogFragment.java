/*
 * Empty DialogFragment subclass that adds no behaviour of its own.
 */
package com.cyvoria.eReader.fragment;

import androidx.fragment.app.DialogFragment;

public class BaseDialogFragment extends DialogFragment {
}
