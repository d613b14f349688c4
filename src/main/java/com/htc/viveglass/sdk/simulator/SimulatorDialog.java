/*
 * A bottom-sheet panel that controls the shared ViveGlassSimulator instance with power, wear, AI
 * and close buttons. Each click changes the simulator state and then refreshes the views that
 * depend on it. Every update method reads the current state again instead of keeping a copy, so
 * the views match the simulator after each refresh. The wear and AI buttons are disabled and gray
 * while power is off.
 */
package com.htc.viveglass.sdk.simulator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class SimulatorDialog extends BottomSheetDialogFragment {
    public static SimulatorDialog newInstance() {
        return new SimulatorDialog();
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_simulator, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.btnPower).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Power affects whether the wear and AI buttons are enabled, so those are
                // refreshed here too. The wear label is only refreshed by the wear button.
                ViveGlassSimulator.instance().setPower(!ViveGlassSimulator.instance().isPowerOn());
                updatePowerButton();
                updatePowerText();
                updatePutOnButton();
                updateAIButton();
            }
        });
        view.findViewById(R.id.btnPutOnOff).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViveGlassSimulator.instance().setWear(!ViveGlassSimulator.instance().isPutOn());
                updatePutOnButton();
                updatePutOnText();
            }
        });
        view.findViewById(R.id.btnAI).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The AI button changes no shown state, so no views are refreshed.
                ViveGlassSimulator.instance().sendAIButton();
            }
        });

        // Sets the starting look from the current simulator state, since the dialog may open with
        // power already on or the glasses already worn.
        updatePowerButton();
        updatePowerText();
        updatePutOnButton();
        updatePutOnText();
        updateAIButton();
    }

    /**
     * Uses getView(), so this and the other update methods must only be called once the view
     * exists, as in onViewCreated and the click handlers.
     */
    private void updatePowerButton() {
        if(ViveGlassSimulator.instance().isPowerOn()) {
            getView().findViewById(R.id.btnPower).setBackgroundResource(R.drawable.button_shape_red);
        } else {
            getView().findViewById(R.id.btnPower).setBackgroundResource(R.drawable.button_shape_gray);
        }
    }

    /**
     * The label names the action the button will perform, so it reads power off while power is on.
     */
    private void updatePowerText() {
        TextView v = getView().findViewById(R.id.power);
        if(ViveGlassSimulator.instance().isPowerOn()) {
            v.setText(R.string.power_off);
        } else {
            v.setText(R.string.power_on);
        }
    }
    /**
     * Blue marks the glasses as worn, but only while powered. Without power the button is disabled
     * and gray, whatever the wear state.
     */
    private void updatePutOnButton() {
        if(ViveGlassSimulator.instance().isPowerOn()) {
            getView().findViewById(R.id.btnPutOnOff).setEnabled(true);
            if(ViveGlassSimulator.instance().isPutOn()) {
                getView().findViewById(R.id.btnPutOnOff).setBackgroundResource(R.drawable.button_shape_blue);
            } else {
                getView().findViewById(R.id.btnPutOnOff).setBackgroundResource(R.drawable.button_shape_gray);
            }
        } else {
            getView().findViewById(R.id.btnPutOnOff).setEnabled(false);
            getView().findViewById(R.id.btnPutOnOff).setBackgroundResource(R.drawable.button_shape_gray);
        }
    }

    /**
     * Like the power label, this shows the next action: take off while worn, put on otherwise.
     */
    private void updatePutOnText() {
        TextView v = getView().findViewById(R.id.glasses_wear);
        if(ViveGlassSimulator.instance().isPutOn()) {
            v.setText(R.string.take_off);
        } else {
            v.setText(R.string.put_on);
        }
    }

    /**
     * Green and enabled only while powered, so AI presses can only be sent with power on.
     */
    private void updateAIButton() {
        if(ViveGlassSimulator.instance().isPowerOn()) {
            getView().findViewById(R.id.btnAI).setEnabled(true);
            getView().findViewById(R.id.btnAI).setBackgroundResource(R.drawable.button_shape_green);
        } else {
            getView().findViewById(R.id.btnAI).setEnabled(false);
            getView().findViewById(R.id.btnAI).setBackgroundResource(R.drawable.button_shape_gray);
        }
    }
}
