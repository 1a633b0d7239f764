/*
 * Exception with a fixed message and no cause, signalling a changing inventory.
 */
package com.weldelia.android

class InventoryChangedException : Exception("115 文件清单正在变化，改用完整校准")
