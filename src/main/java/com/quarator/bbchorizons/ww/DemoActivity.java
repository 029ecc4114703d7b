/*
 * Bare activity that only prints a line to standard output when it is created and sets no layout.
 */
package com.quarator.bbchorizons.ww;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

public class DemoActivity extends Activity{

    Button button;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        System.out.println("HellO");

    }
}
