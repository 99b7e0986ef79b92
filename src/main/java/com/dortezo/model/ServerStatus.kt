/*
 * Lists five server lifecycle states, including the transitional STARTING and STOPPING.
 */
package com.dortezo.model

enum class ServerStatus { STOPPED, STARTING, RUNNING, STOPPING, ERROR }
