/*
 * Holds six report strings passed together to SetReporting.
 */
package com.alrafen.sociabatt.asynctask

class AsyncTaskParams(var param1: String, var param2: String, var param3: String, var param4: String, var param5: String, var param6: String)
