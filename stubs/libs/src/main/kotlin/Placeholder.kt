package io.realm
