package org.ixledor.ui

/** How a [button] draws: filled (primary), tinted (secondary) or transparent destructive. */
enum class Kind { PRIMARY, SECONDARY, DESTRUCTIVE }
