package com.evneza.teleprompter
