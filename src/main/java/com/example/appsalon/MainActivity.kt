package com.example.appsalon

import androidx.appcompat.app.AppCompatActivity

/** Hosts the navigation graph res/xml/nav_graph.xml. */
class MainActivity : AppCompatActivity(R.layout.activity_main)
