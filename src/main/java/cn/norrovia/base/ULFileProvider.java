/*
 * Declares an empty FileProvider subclass that adds nothing to the androidx behaviour.
 */
package cn.norrovia.base;

import androidx.core.content.FileProvider;

public class ULFileProvider extends FileProvider {}
