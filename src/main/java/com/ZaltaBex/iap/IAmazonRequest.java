/*
 * Declares an empty interface with no members.
 */
package com.ZaltaBex.iap;

interface IAmazonRequest
{
}
