@ParametersAreNonnullByDefault
@MethodsReturnNonnullByDefault
package com.selranor.thehush.entity.ai;

import javax.annotation.ParametersAreNonnullByDefault;

import net.minecraft.MethodsReturnNonnullByDefault;
