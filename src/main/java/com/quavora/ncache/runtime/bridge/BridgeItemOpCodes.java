package com.quavora.ncache.runtime.bridge;

/**
 * Operation that a bridge item carries.
 */
public enum BridgeItemOpCodes
{
}
