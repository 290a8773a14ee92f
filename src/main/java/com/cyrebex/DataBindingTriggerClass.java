package com.cyrebex;

/**
 * Placeholder class generated alongside the data binding classes.
 */
public class DataBindingTriggerClass {
}
