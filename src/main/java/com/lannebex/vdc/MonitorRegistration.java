/*
 * Defines RegState, the registration and device-binding states, each paired with an integer code
 * that getValue returns; the codes run from 0 to 5, and the last one is 8.
 */
package com.lannebex.vdc;

import android.content.Context;

@SuppressWarnings ("deprecation")
class MonitorRegistration
{

    enum RegState
    {
        NOT_REGISTERED(0),
        REGISTRATION_FAILURE(1),
        REGISTRATION_IN_PROGRESS(2),
        REGISTRATION_SUCCESS(3),
        BIND_DEVICE_INIT_IN_PROGRESS(4),
        BIND_DEVICE_FAILED(5),
        BIND_DIVCE_SUCCESS(8);

        private final int value;
        private RegState(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    ;

    MonitorRegistration(MonitorAgent agent)
    {
        RegState registrationState = RegState.NOT_REGISTERED;
    }

    void setContext(Context context)
    {

    }

}
