package io.evbenor.callstats.events
