package com.lanvinix.marketpulse.net
