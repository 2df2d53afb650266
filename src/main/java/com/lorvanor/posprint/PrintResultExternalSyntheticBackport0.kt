package com.lorvanor.posprint
