/*
 * Implements PermissionManager, which declares no methods, so this class adds no behaviour.
 */
package com.evvivo.common.permission.internal;

import com.evvivo.common.permission.PermissionManager;

public class PermissionManagerImpl implements PermissionManager {
}
