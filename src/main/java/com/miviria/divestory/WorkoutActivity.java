/*
 * An activity type that adds nothing to AppCompatActivity.
 */
package com.miviria.divestory;

import androidx.appcompat.app.AppCompatActivity;

public class WorkoutActivity extends AppCompatActivity
{
}
