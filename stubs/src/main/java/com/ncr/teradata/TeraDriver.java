package com.ncr.teradata;

/**
 * Stand-in (stubs/, see stubs/README.md): the driver's second class name, which the QES driver creates with
 * newInstance(). It is the same driver as com.pribedex.jdbc.TeraDriver.
 */
public class TeraDriver extends com.pribedex.jdbc.TeraDriver
{
}
