package com.yourname.flexime.layout
