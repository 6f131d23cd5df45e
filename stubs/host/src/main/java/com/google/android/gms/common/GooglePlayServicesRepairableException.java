// Stand-in for Google Play services' GooglePlayServicesRepairableException (the Play services app cannot run here).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception
{
}
